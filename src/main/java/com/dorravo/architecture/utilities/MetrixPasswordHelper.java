/*
 * Encrypts and decrypts password strings with AES, and manages the user password's sync state.
 * Each encryption derives a key through PBKDF2 from a fixed passphrase and a fresh random salt.
 * The salt and IV are stored in front of the ciphertext, so decryptPassword can rebuild the same
 * cipher. The other methods read and write the password and its sync flags through SettingsHelper,
 * the mobile_user_info table and the cached User. Each of these looks up the Android context in
 * MetrixPublicCache, so that context must be stored there before any of them is called.
 */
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
import java.util.Arrays;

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

	/**
	 * 32 bytes of salt. This and IV_BYTES fix the 48-byte header that encryptPassword writes and
	 * decryptPassword strips, so changing either one breaks decryption of values already stored.
	 */
	private static final int SALT_BYTES = 256 / 8;
	private static final int IV_BYTES = 16;

	private static Cipher getCipher(int cipherMode, byte[] salt, byte[] ivByte) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InvalidAlgorithmParameterException, InvalidKeyException,
			UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
		// The passphrase, iteration count and key size must match between encryption and
		// decryption. Changing any of them makes existing encrypted values undecryptable.
		String passphrase = "PASSPHRASE_PLACEHOLDER";
	    int pswdIterations = 1000;
	    int keySize = 256;
	  	
	  	//Create a key spec from salt and passphrase
	  	KeySpec keySpec = new PBEKeySpec(passphrase.toCharArray(), salt, pswdIterations, keySize);
	  	
	  	//Use the key spec generate key
	  	SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
	  	// PBKDF2 over 1000 iterations with the given salt yields 256 bits (32 bytes), which become
	  	// the AES key.
	  	byte[] keyByte = keyFactory.generateSecret(keySpec).getEncoded();
	  	SecretKey secretKey = new SecretKeySpec(keyByte, "AES");
	  	
	  	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // CBC mode needs a 16-byte IV, matching the AES block size and IV_BYTES.
        IvParameterSpec ivParamsSpec = new IvParameterSpec(ivByte);
        
        //Initialize the cipher
        cipher.init(cipherMode, secretKey, ivParamsSpec);
		return cipher;
	}
	
	/**
	 * Each call makes a new salt and IV; they lead the encrypted bytes, so that decryptPassword
	 * can make the same key.
	 */
	public static String encryptPassword(String clearTextPassword) throws UnsupportedEncodingException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeySpecException {
		//Convert to byte array
		byte[] clearText = clearTextPassword.getBytes("UTF-8");
		SecureRandom random = new SecureRandom();
		// One random draw fills both parts: bytes 0–31 are the salt and bytes 32–47 are the IV.
		byte[] saltAndIv = new byte[SALT_BYTES + IV_BYTES];
		random.nextBytes(saltAndIv);
		Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, Arrays.copyOf(saltAndIv, SALT_BYTES), Arrays.copyOfRange(saltAndIv, SALT_BYTES, saltAndIv.length));
		
		//Encrypt the password
		byte[] encryptedByteValue = cipher.doFinal(clearText);
		// Appends the ciphertext after the 48-byte header. A 3-byte password pads to one 16-byte
		// block, so 32 + 16 + 16 = 64 bytes get Base64-encoded.
		byte[] saltIvAndValue = Arrays.copyOf(saltAndIv, saltAndIv.length + encryptedByteValue.length);
		System.arraycopy(encryptedByteValue, 0, saltIvAndValue, saltAndIv.length, encryptedByteValue.length);
		String encryptedValue = MetrixStringHelper.encodeBase64(saltIvAndValue);
		return encryptedValue;
	}
	
	public static String decryptPassword(String encryptedTextPassword) throws NoSuchPaddingException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException,
			IllegalBlockSizeException, UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeySpecException {

		// Despite its name, this array holds salt, IV and ciphertext in that order. If the input
		// decodes to fewer than 48 bytes, the copy or the doFinal offset throws before any text
		// comes back.
		byte[] clearText = MetrixStringHelper.decodeBase64(encryptedTextPassword);
		
		//Setup the Cipher with the salt and IV that lead the encrypted bytes
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(clearText, SALT_BYTES), Arrays.copyOfRange(clearText, SALT_BYTES, SALT_BYTES + IV_BYTES));
		
		//Decrypt the byte[]
	  	byte[] decryptedByteValue = cipher.doFinal(clearText, SALT_BYTES + IV_BYTES, clearText.length - SALT_BYTES - IV_BYTES);
	  	String decryptedValue = new String(decryptedByteValue,"UTF-8"); 
	  	
		return decryptedValue;
	}

	/**
	 * Selects which branch getUserPassword takes.
	 */
	public enum PasswordType {Database, Upload}

	/**
	 * For Database, returns the cached User's password, or reads it from mobile_user_info for the
	 * activated user when that password is null or empty. Upload does the same only after a
	 * successful password sync; otherwise it returns the old password kept in settings.
	 * User.getUser() may itself load the user from the database.
	 */
	public static String getUserPassword(PasswordType passType)
	{
		Context context = (Context)MetrixPublicCache.instance.getItem(Global.MobileApplication);
		String activatedUser = SettingsHelper.getActivatedUser(context);
		if(passType == PasswordType.Upload)
		{
			// Until savePasswordSyncResult(true) is recorded, uploads use the old password saved
			// by savePasswordToAppSetting.
			if(SettingsHelper.getBooleanSetting(context, "User Password Synced Successfully"))
				return (MetrixStringHelper.isNullOrEmpty(User.getUser().password)) ? MetrixDatabaseManager.getFieldStringValue("mobile_user_info","password","directory_id='"+activatedUser+"'") : User.getUser().password;
			else
				return SettingsHelper.getStringSetting(context, UpdatePasswordOldPassword);
		}
		return (MetrixStringHelper.isNullOrEmpty(User.getUser().password)) ? MetrixDatabaseManager.getFieldStringValue("mobile_user_info","password","directory_id='"+activatedUser+"'") : User.getUser().password;
	}

	/**
	 * Settings key written by savePasswordToAppSetting and read in getUserPassword's unsynced
	 * Upload branch.
	 */
	private final static String UpdatePasswordOldPassword = "User Old Password";
	/**
	 * Records the flag that getUserPassword's Upload branch checks.
	 */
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
	/**
	 * Updates only the database row matching directory_id. The cached User keeps its old password,
	 * and getUserPassword prefers that cached value when it is non-empty.
	 */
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
	/**
	 * Reports synced whenever no update-password error message is stored. Saving an empty error
	 * message therefore also counts as synced.
	 */
	public static boolean isPasswordSynced()
	{
		String updatePaswrdErrMsg = SettingsHelper.getStringSetting((Context)MetrixPublicCache.instance.getItem(Global.MobileApplication), UpdatePasswordErrorMessage);
		if(MetrixStringHelper.isNullOrEmpty(updatePaswrdErrMsg))
			return true;
		return false;
	}
}
