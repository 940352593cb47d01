/*
 * Converts a tree of named nodes with string attributes into JSON using Gson's streaming writer,
 * stores those JSON bytes as the single binary attribute of a record, and serializes the record;
 * the reader parses such bytes back into a node tree. Callers build the tree with StorageNode,
 * then call JsonWriterStorage.getBytes on its root; to load, they call getReader and then getRoot.
 * It also maps view ids to resource names and back, giving generated ids a custom prefix instead
 * of a resource lookup.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.draterio.fndmob.android.ControlAssistant;
import com.draterio.jsf.record.FndBinary;
import com.draterio.jsf.record.FndRecord;
import com.draterio.jsf.record.serialization.FndSerializationUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Stores designed forms. First the node tree is written to a simple G-son
 * writable structure. Then this is written as one binary field, eg FndBinary,
 * to the FndRecord.
 */

class DesignerStorage{

	/**
	 * The writer and the reader both build their record with this name and look up the payload
	 * under BINARY_ATTR, so the two must stay equal on both sides.
	 */
	private static final String RECORD_NAME = "XX";
	private static final String BINARY_ATTR = "bin";
	// The key under which the name of a node is stored
	private static final String NAME_ATTR = "$n";
	// The key under which the children of a node are stored
	static final String CHILDREN_ATTR = "$c";
	// Prefix for generated (custom) view ids
	private static final String CUSTOM_RES_ID = "@custom:id/";
	/**
	 * Used only to reach Resources for id and name lookups.
	 */
	private final Context context;

	DesignerStorage(Context context){
		this.context = context;
	}

	/*
	 * Creates a new binary reader which is used to parse records.
	 */
	static JsonReaderStorage getReader(byte[] input) throws Exception{
		// setInput parses the whole input at once, so a returned reader already holds the finished
		// tree, or null when the record carries no binary value.
		JsonReaderStorage storage = new JsonReaderStorage();
		storage.setInput(input);
		return storage;
	}

	static boolean isCustom(View view){
		int id = view.getId();
		return ControlAssistant.isGeneratedViewId(id);

	}

	/*
	 * Returns a string presentation of a specific resource id.
	 */
	String resourceIdToResourceName(int resid){
		String resourceName;
		// Generated ids have no resource entry, so they are encoded as the prefix plus the decimal
		// id; if 42 is a generated id it becomes "@custom:id/42", which resourceNameToResourceId
		// parses back to 42.
		if (ControlAssistant.isGeneratedViewId(resid)){
			resourceName = CUSTOM_RES_ID + resid;
		}
		else{
			Resources res = context.getResources();
			// For an id that is not a known resource, getResourceName throws
			// Resources.NotFoundException.
			resourceName = res.getResourceName(resid);
		}
		return resourceName;
	}

	/*
	 * Returns a int presentation of the resource name. First checks for our
	 * created id's, otherwise looks it up from the resources.
	 */
	int resourceNameToResourceId(String resname){
		int resId;
		if (resname == null){
			// A missing name maps to -1.
			resId = -1;
		}
		else if (resname.startsWith(CUSTOM_RES_ID)){
			String temp = resname.substring(CUSTOM_RES_ID.length());
			// Throws NumberFormatException if the text after the prefix is not a decimal integer.
			resId = Integer.parseInt(temp);
		}
		else{
			Resources res = context.getResources();
			// With null type and package, the name must be fully qualified, as getResourceName
			// returns it; getIdentifier returns 0 when nothing matches.
			resId = res.getIdentifier(resname, null, null);
		}
		return resId;
	}

	private static class StorageNodeAttr{
		final String key;
		final String value;

		StorageNodeAttr(String key, String value){
			this.key = key;
			this.value = value;
		}
	}

	/*
	 * A named node holding string attributes, an optional text and child nodes.
	 */
	static class StorageNode{
		private StorageNode parent;
		private String text = null;
		private ArrayList<StorageNode> children = null;
		private ArrayList<StorageNodeAttr> attributes = null;
		private final String name;

		StorageNode(String tag){
			this.name = tag;
		}

		void add(String key, String value){
			if (attributes == null){
				attributes = new ArrayList<StorageNodeAttr> (4);
			}
			attributes.add(new StorageNodeAttr(key, value));
		}

		void add(String key, int value){
			add(key, Integer.toString(value));
		}


		void add(String key, boolean value){
			add(key, Boolean.toString(value));
		}

		void setText(String text){
			this.text = text;
		}

		void addNode(StorageNode node){
			if (children == null){
				children = new ArrayList<StorageNode> (4);
			}
			// The parent link is what getParent and dispose rely on; adding a node to a second
			// parent does not remove it from the first parent's list.
			node.parent = this;
			children.add(node);
		}

		StorageNode addChildren(String name){
			StorageNode n = new StorageNode(name);
			addNode(n);
			return n;
		}

		StorageNode getParent(){
			return parent;
		}

		String getName(){
			return name;
		}

		String getText(){
			return text;
		}

		ArrayList<StorageNode> getChildren(){
			return children;
		}

		StorageNode findNode(String name){
			if (children != null){
				int size = children.size();
				for (int i = 0; i < size; i++){
					StorageNode node = children.get(i);
					// Returns the first child with a matching name; a null name throws
					// NullPointerException.
					if (name.equals(node.name)){
						return node;
					}
				}
			}
			return null;
		}

		ArrayList<StorageNodeAttr> getAttributes(){
			return attributes;
		}

		public String getAttribute(String key, String defValue){
			StorageNodeAttr attr = getAttribute(key);
			// The default is returned only when the key is absent; a key stored with a null value
			// yields null.
			return attr != null ? attr.value : defValue;
		}

		private StorageNodeAttr getAttribute(String key){
			if (attributes != null){
				int size = attributes.size();
				for (int i = 0; i < size; i++){
					StorageNodeAttr attr = attributes.get(i);
					if (key.equals(attr.key)){
						return attr;
					}
				}
			}
			return null;

		}

		public int getAttribute(String key, int defaulValue){
			String v = getAttribute(key, null);
			// A key that is absent or stored as null gives the default; any other value must be an
			// integer or parseInt throws.
			return v != null ? Integer.parseInt(v) : defaulValue;
		}

		public float getAttribute(String key, float defaulValue){
			String v = getAttribute(key, null);
			return v != null ? Float.parseFloat(v) : defaulValue;
		}

		public boolean getAttribute(String key, boolean defaulValue){
			String v = getAttribute(key, null);
			// parseBoolean gives false for any text other than "true" in any case.
			return v != null ? Boolean.parseBoolean(v) : defaulValue;
		}

		@Override
		public String toString(){
			StringBuilder  sb = new StringBuilder(512);
			dump(sb, 0);
			return sb.toString();
		}

		/**
		 * Builds XML-like debug text: indent spaces before each tag, twice that before each
		 * attribute, and a self-closing tag when the node has neither text nor children.
		 */
		private void dump(StringBuilder  sb, int indent){
			StringBuilder ind = new StringBuilder();
			int i;
			for (i = 0; i < indent; i++){
				ind.append(' ');
			}
			sb.append(ind).append('<').append(name);
			if (attributes != null){
				int size = attributes.size();
				for (i = 0; i < size; i++){
					sb.append("\r\n").append(ind).append(ind);
					final StorageNodeAttr attr = attributes.get(i);
					sb.append(attr.key).append("=\"");
					sb.append(attr.value).append('"');
				}
			}
			if (text != null || children != null){
				sb.append(" >");
			}
			if (text != null){
				sb.append(text);
			}
			if (children != null){
				int size = children.size();
				for (i = 0; i < size; i++){
					sb.append("\r\n").append(ind);
					children.get(i).dump(sb, indent + 1);
				}
			}
			if (text != null || children != null){
				sb.append("\r\n").append(ind).append("</").append(name).append(" >");
			}
			else{
				sb.append(" />");
			}
			sb.append("\r\n");
		}

		void clear(String attr){
			StorageNode node = findNode(attr);
			if (node != null){
				// Only the first child with that name is removed.
				children.remove(node);
			}
		}

		/**
		 * Requires a non-null parent; the node is removed from the parent's list by identity, and
		 * its own parent link is left in place.
		 */
		void dispose(){
			attributes = null;
			children = null;
			final int size = parent.children.size();
			for (int i = 0; i < size; i++){
				final StorageNode child = parent.children.get(i);
				if (child == this){
					parent.children.remove(i);
					break;
				}
			}

		}

		int getChildCount(){
			return children == null ? 0 : children.size();
		}

		StorageNode getChildAt(int i){
			// Valid only for i below getChildCount; with no children the list is null.
			return children.get(i);
		}

		int getAttributeCount(){
			return attributes == null ? 0 : attributes.size();
		}

		String getAttributeName(int i){
			StorageNodeAttr attr = attributes.get(i);
			return attr.key;
		}

		String getAttributeValue(int i){
			StorageNodeAttr attr = attributes.get(i);
			return attr.value;
		}

	}

	/*
	 * Class which can write the node tree as a specific storage structure.
	 */
	static class JsonWriterStorage{
		private final StorageNode root;
		JsonWriterStorage(StorageNode root){
			this.root = root;
		}
		/*
		 * Return the storage structure as a byte array. Traverses all nodes and
		 * writes their values, including any child nodes accordingly.
		 */
		byte[] getBytes() throws Exception{

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The writer uses the platform default charset, as does the reader in setInput, so
			// bytes must be read back with the same default.
			OutputStreamWriter osw = new OutputStreamWriter(bos);
			JsonWriter writer = new JsonWriter(osw);
			save(writer, root);
			// Closing flushes the stream writer into bos; calling toByteArray before this could
			// miss buffered JSON.
			writer.close();

			FndRecord rec = new FndRecord(RECORD_NAME);
			FndBinary bin = new FndBinary(BINARY_ATTR);
			bin.setValue(bos.toByteArray());
			rec.add(BINARY_ATTR, bin, null);

			byte[] out = FndSerializationUtil.formatRecord(rec);
			return out;
		}

		/**
		 * Writes only the name, attributes and children of each node; node text is not part of the
		 * output.
		 */
		private void save(JsonWriter writer, StorageNode node) throws IOException{
			writer.beginObject();
			// The name goes first because the reader creates the node when it meets "$n" and adds
			// each later attribute to it.
			writer.name(NAME_ATTR).value(node.getName());

			int size = node.getAttributeCount();
			if (size > 0){
				for (int i = 0; i < size; i++){
					String name = node.getAttributeName(i);
					String value = node.getAttributeValue(i);
					final JsonWriter nameWriter = writer.name(name);
					if (value == null){
						// Null values are written as the text "null" and turned back into null on
						// reading, so an attribute whose real value is the text "null" also reads
						// back as null.
						value = JSONObject.NULL.toString();
					}
					nameWriter.value(value);
				}
			}

			size = node.getChildCount();
			if (size > 0){
				// "$c" is written only for nodes with children, so childless nodes read back with
				// a null child list.
				writer.name(CHILDREN_ATTR);
				writer.beginArray();

				for (int i = 0; i < size; i++){
					StorageNode child = node.getChildAt(i);
					save(writer, child);
				}

				writer.endArray();
			}

			writer.endObject();

		}

	}
	/*
	 * Class which has knowledge how to parse untyped attributes from saved
	 * file;
	 */
	static class JsonReaderStorage{

		private StorageNode parent = null;

		void setInput(byte[] input) throws Exception{
			FndRecord rec = new FndRecord(RECORD_NAME);
			FndSerializationUtil.parseRecord(input, rec);
			FndBinary bin = (FndBinary) rec.getAttribute(BINARY_ATTR);
			// When the binary attribute is missing or null, the root stays null.
			if (bin != null && !bin.isNull()){
				ByteArrayInputStream bis = new ByteArrayInputStream(bin.getValue());
				InputStreamReader osr = new InputStreamReader(bis);
				JsonReader reader = new JsonReader(osr);
				this.parent = read(reader);
			}
		}

		/**
		 * Reads one object recursively; since current is created only by "$n", an attribute or
		 * "$c" key seen before the name fails with a NullPointerException, and non-string
		 * attribute values make nextString throw.
		 */
		private StorageNode read(JsonReader reader) throws IOException{
			StorageNode current = null;
			reader.beginObject();

			while (reader.hasNext()){
				String name = reader.nextName();
				if (CHILDREN_ATTR.equals(name)){
					reader.beginArray();	
					while (reader.hasNext()){
						final StorageNode node = read(reader);
						// Children are appended in array order, which keeps the order they were
						// written in.
						current.addNode(node);
					}
					reader.endArray();
				}
				else{
					if (NAME_ATTR.equals(name)){
						String value =  reader.nextString();
						current = new StorageNode(value);
					}
					else{
						String value =  reader.nextString();
						// The writer stores null values as the JSON null text
						if (JSONObject.NULL.toString().equals(value)){
							value = null;
						}
						current.add(name, value);
					}
				}
			}
			reader.endObject();

			return current;
		}

		StorageNode getRoot(){
			return parent;
		}

	}

}
