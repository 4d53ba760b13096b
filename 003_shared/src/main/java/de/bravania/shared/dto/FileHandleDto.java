/*
 * Represents one open file handle as a serializable value: the file, its open mode, a lock flag,
 * the current and preceding operation codes, two status strings and the active key. Handle numbers
 * either come from a counter shared across the JVM (three-argument constructor) or are passed in,
 * and are always also kept as an eight-digit hex string. toJSON and parseJSON carry the fields
 * under the same key names. setOperation moves the current code into previousOperation, so calls
 * must follow the real order of operations. toString builds a log line whose detail depends on the
 * operation.
 */
package de.bravania.shared.dto;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class FileHandleDto implements Serializable {
	
	private static final long serialVersionUID = 5663606402031758297L;

	public static final int OPEN_MODE_INPUT = 1;
	public static final int OPEN_MODE_IO = 2;
	public static final int OPEN_MODE_OUTPUT = 3;
	
	public static final int OP_OPEN = 1;
	public static final int OP_READ_NEXT_INIT = 2;
	public static final int OP_READ_NEXT = 3;
	public static final int OP_READ_PREVIOUS_INIT = 4;
	public static final int OP_READ_PREVIOUS = 5;
	public static final int OP_READ_INIT = 6;
	public static final int OP_READ = 7;		
	public static final int OP_WRITE_INIT = 8;
	public static final int OP_WRITE = 9;
	public static final int OP_REWRITE_INIT = 10;
	public static final int OP_REWRITE = 11;
	public static final int OP_DELETE_INIT = 20;
	public static final int OP_DELETE = 21;
	public static final int OP_CLOSE = 99;
	
	
	/**
	 * Uses the private no-argument constructor, so the shared counter is not advanced. getInt,
	 * getString and getBoolean throw a JSONException for any missing required key. The handle
	 * number goes through setHandleNumber so that handleString is rebuilt. primaryKey is optional
	 * because org.json drops a key whose value is null, which toJSON produces while no key has
	 * been set.
	 */
	public static FileHandleDto parseJSON(JSONObject object) {
		FileHandleDto entity = new FileHandleDto();
		entity.setHandleNumber(object.getInt("handleNumber"));
		entity.file = object.getString("file");
		entity.openMode = object.getInt("openMode");		
		entity.withLock = object.getBoolean("withLock");
		entity.operation = object.getInt("operation");
		entity.previousOperation = object.getInt("previousOperation");		
		entity.statusCodeA = object.getString("statusCodeA");
		entity.statusCodeB = object.getString("statusCodeB");
		if (object.has("primaryKey"))
			entity.primaryKey = object.getString("primaryKey");
		return entity;
	}

	/**
	 * Shared by every instance; incrementAndGet makes the first generated number 1 and stays
	 * atomic when handles are created from several threads.
	 */
	private static AtomicInteger nextHandleNumber = new AtomicInteger(0);
	private int handleNumber;
	private String handleString;
	private String file;
	/**
	 * Both status codes start at "00", and their setters turn null back into "00", so they are
	 * never null.
	 */
	private String statusCodeA = "00";
	private String statusCodeB = "00";
	private String primaryKey;
	private int openMode;
	private int operation;
	private int previousOperation;
	private boolean withLock;
	
	public FileHandleDto(String file, int handleNumber, int openMode, boolean withLock) {
		this.file = file;
		this.openMode = openMode;
		this.withLock = withLock;
		setHandleNumber(handleNumber);
	}

	public FileHandleDto(String file, int mode, boolean withLock) {
		this(file, nextHandleNumber.incrementAndGet(),  mode, withLock);	
	}
	
	private FileHandleDto() {
		
	}
	
	/**
	 * Left-pads the lowercase hex form with zeros to eight characters, e.g. 255 gives "ff", then "
	 * ff", then "000000ff". A negative number already has eight hex digits.
	 */
	private void setHandleNumber(int handleNumber) {
		this.handleNumber = handleNumber;
		handleString = String.format("%1$8s", Integer.toHexString(handleNumber)).replace(' ', '0');
	}

	public String getHandleString() {
		return handleString;
	}

	public int getHandleNumber() {
		return handleNumber;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public int getOpenMode() {
		return openMode;
	}

	public String getFile() {
		return file;
	}
	
	public int getOperation() {
		return operation;
	}
	
	public int getPreviousOperation() {
		return previousOperation;
	}

	public boolean withLock() {
		return withLock;
	}

	/**
	 * The old operation is kept before the new one is stored, e.g. OP_READ_NEXT_INIT followed by
	 * OP_READ_NEXT leaves previousOperation 2 and operation 3.
	 */
	public void setOperation(int op) {
		previousOperation = operation;
		operation = op;
	}

	/**
	 * 
	 * @param pk
	 *            The active key
	 */
	public void setPrimaryKey(String pk) {
		// null is stored as "", which toString prints as "-"; a key that was never set stays null
		// and prints as "null".
		if (pk == null)
			pk =  "";
		primaryKey = pk;
	}

	public String getStatusCodeA() {
		return statusCodeA;
	}

	public void setStatusCodeA(String statusCodeA) {
		if (statusCodeA == null)
			statusCodeA = "00";
		this.statusCodeA = statusCodeA;
	}

	public String getStatusCodeB() {
		return statusCodeB;
	}

	public void setStatusCodeB(String statusCodeB) {
		if (statusCodeB == null)
			statusCodeB = "00";
		this.statusCodeB = statusCodeB;
	}

	public JSONObject toJSON() {
		JSONObject object = new JSONObject();
		object.put("handleNumber", handleNumber);		
		object.put("file", file);
		object.put("openMode", openMode);		
		object.put("withLock", withLock);
		object.put("operation", operation);
		object.put("previousOperation", previousOperation);
		object.put("statusCodeA", statusCodeA);
		object.put("statusCodeB", statusCodeB);
		object.put("primaryKey", primaryKey);
		return object;
	}

	@Override
	public String toString() {
		String op = "";
		// Codes outside the constants are shown with their number, e.g. 12 gives "unknown (12)".
		switch (operation) {
		case OP_OPEN:
			op = "open";
			break;
		case OP_READ_NEXT_INIT:
			op = "readnext (init)";
			break;
		case OP_READ_NEXT:
			op = "readnext";
			break;
		case OP_READ_PREVIOUS_INIT:
			op = "readprev (init)";
			break;
		case OP_READ_PREVIOUS:
			op = "readprev";
			break;
		case OP_READ_INIT:
			op = "read (init)";
			break;
		case OP_READ:
			op = "read";
			break;
		case OP_WRITE_INIT:
			op = "write (init)";
			break;
		case OP_WRITE:
			op = "write";
			break;
		case OP_REWRITE_INIT:
			op = "rewrite (init)";
			break;
		case OP_REWRITE:
			op = "rewrite";
			break;
		case OP_DELETE_INIT:
			op = "delete (init)";
			break;
		case OP_DELETE:
			op = "delete";
			break;
		case OP_CLOSE:
			op = "close";
			break;
		default:
			op = "unknown (" + operation + ")";
		}
		String open = "";
		switch (openMode) {
		case OPEN_MODE_INPUT:
			open = "input";
			break;
		case OPEN_MODE_IO:
			open = "i/o";
			break;
		case OPEN_MODE_OUTPUT:
			open = "output";
			break;
		default:
			open = "unknown (" + openMode + ")";

		}
		// Open and close lines show no status or key, read-next and read-previous init lines show
		// the key but no status, and all other operations show statusCodeA and the key.
		// statusCodeB is never printed.
		if (operation == OP_OPEN || operation == OP_CLOSE) {
			return ""+file+" {"+handleString+"} open:"+open+" op:"+op;
		}
		if (operation == OP_READ_NEXT_INIT || operation == OP_READ_PREVIOUS_INIT) {
			return ""+file+" {"+handleString+"} open:"+open+" op:"+op+" pk:"+("".equals(primaryKey)?"-":primaryKey);
		}

		return ""+file+" {"+handleString+"} open:"+open+" op:"+op+" status:"+statusCodeA+" pk:"+("".equals(primaryKey)?"-":primaryKey);
	}
}
