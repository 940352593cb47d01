package com.dorravo.architecture.utilities;

import android.content.Context;

import com.dorravo.architecture.database.MetrixDatabaseManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MetrixPasswordHelper {
	public final static String UpdatePassword = "Update Password";

	private static Cipher getCipher(int cipherMode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InvalidAlgorithmParameterException, InvalidKeyException,
			UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
		String passphrase = "PASSPHRASE_PLACEHOLDER";
	    int pswdIterations = 1000;
	    int keySize = 256;
	    int saltBytesSize = keySize / 8;
	    SecureRandom random = new SecureRandom();
	    
	    //Create salt
	  	byte[] salt = new byte[saltBytesSize];
	  	random.nextBytes(salt);
	  	
	  	//Create a key spec from salt and passphrase
	  	KeySpec keySpec = new PBEKeySpec(passphrase.toCharArray(), salt, pswdIterations, keySize);
	  	
	  	//Use the key spec generate key
	  	SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
	  	byte[] keyByte = keyFactory.generateSecret(keySpec).getEncoded();
	  	SecretKey secretKey = new SecretKeySpec(keyByte, "AES");
	  	
	  	// Generate IV - each time generates a new unique IV.
	  	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] ivByte = new byte[cipher.getBlockSize()];
        random.nextBytes(ivByte);
        IvParameterSpec ivParamsSpec = new IvParameterSpec(ivByte);
        
        //Initialize the cipher
        cipher.init(cipherMode, secretKey, ivParamsSpec);
		return cipher;
	}
	
	public static String encryptPassword(String clearTextPassword) throws UnsupportedEncodingException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeySpecException {
		//Convert to byte array
		byte[] clearText = clearTextPassword.getBytes("UTF-8");
		Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
		
		//Encrypt the password
		byte[] encryptedByteValue = cipher.doFinal(clearText);
		String encryptedValue = MetrixStringHelper.encodeBase64(encryptedByteValue);
		return encryptedValue;
	}
	
	public static String decryptPassword(String encryptedTextPassword) throws NoSuchPaddingException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException,
			IllegalBlockSizeException, UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeySpecException {

		byte[] clearText = MetrixStringHelper.decodeBase64(encryptedTextPassword);
		
		//Setup the Cipher
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
		
		//Decrypt the byte[]
	  	byte[] decryptedByteValue = cipher.doFinal(clearText);
	  	String decryptedValue = new String(decryptedByteValue,"UTF-8"); 
	  	
		return decryptedValue;
	}

	public enum PasswordType {Database, Upload}

	public static String getUserPassword(PasswordType passType)
	{
		Context context = (Context)MetrixPublicCache.instance.getItem(Global.MobileApplication);
		String activatedUser = SettingsHelper.getActivatedUser(context);
		if(passType == PasswordType.Upload)
		{
			if(SettingsHelper.getBooleanSetting(context, "User Password Synced Successfully"))
				return (MetrixStringHelper.isNullOrEmpty(User.getUser().password)) ? MetrixDatabaseManager.getFieldStringValue("mobile_user_info","password","directory_id='"+activatedUser+"'") : User.getUser().password;
			else
				return SettingsHelper.getStringSetting(context, UpdatePasswordOldPassword);
		}
		return (MetrixStringHelper.isNullOrEmpty(User.getUser().password)) ? MetrixDatabaseManager.getFieldStringValue("mobile_user_info","password","directory_id='"+activatedUser+"'") : User.getUser().password;
	}

	private final static String UpdatePasswordOldPassword = "User Old Password";
	public static void savePasswordSyncResult(boolean isSyncSuccessful)
	{
		SettingsHelper.saveBooleanSetting((Context)MetrixPublicCache.instance.getItem(Global.MobileApplication), "User Password Synced Successfully", isSyncSuccessful);
	}
	//Stores the old password in the app settings.
	public static void savePasswordToAppSetting(String password)
	{
		Context context = (Context)MetrixPublicCache.instance.getItem(Global.MobileApplication);
		SettingsHelper.saveStringSetting(context, UpdatePasswordOldPassword, password, true);

	}
	public static void savePasswordToDatabase(String activatedUser,String password)
	{
		ArrayList<DataField> conflictDataFields = new ArrayList<DataField>();
		conflictDataFields.add(new DataField("password",password));
		MetrixDatabaseManager.updateRow("mobile_user_info", conflictDataFields, "directory_id='"+activatedUser+"'");
	}
	public static void saveUpdatePasswordErrorToAppSetting(String errorMsg)
	{
		Context context = (Context)MetrixPublicCache.instance.getItem(Global.MobileApplication);
		SettingsHelper.saveStringSetting(context, UpdatePasswordErrorMessage, errorMsg, true);
	}

	private final static String UpdatePasswordErrorMessage = "Update Password Error Message";
	public static boolean isPasswordSynced()
	{
		String updatePaswrdErrMsg = SettingsHelper.getStringSetting((Context)MetrixPublicCache.instance.getItem(Global.MobileApplication), UpdatePasswordErrorMessage);
		if(MetrixStringHelper.isNullOrEmpty(updatePaswrdErrMsg))
			return true;
		return false;
	}
}
