/*
 * Checked exception that carries an ErrorCode and can travel between modules as JSON. toJSON
 * writes the message, code, stack trace and the whole cause chain into an error envelope. The
 * constructor taking remoteTrace reads such an envelope back and rebuilds the chain as nested
 * instances whose toString shows the remote class name. GenericResponse.parseFrom uses that
 * constructor to turn an error reply into a thrown exception.
 */
package de.bravania.shared.communication.generic;

import de.renvofen.commons.JSONUtils;
import de.bravania.shared.ErrorCode;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenericException extends Exception {

	/**
	 * Constructors without an ErrorCode keep UNSPECIFIED. Constructors that take one overwrite it,
	 * even with null.
	 */
	private ErrorCode errorCode = ErrorCode.UNSPECIFIED;

	private String remoteClassName;

	public GenericException() {
	}

	public GenericException(ErrorCode errorCode, String message, Throwable cause) {
		super(message != null ? message : errorCode.getDefaultMessage(), cause);
		this.errorCode = errorCode;
	}

	public GenericException(ErrorCode errorCode, String message) {
		super(message != null ? message : errorCode.getDefaultMessage());
		this.errorCode = errorCode;
	}

	/**
	 * Takes its message from the cause, so cause must not be null.
	 */
	public GenericException(ErrorCode errorCode, Throwable cause) {
		super(cause.getLocalizedMessage(), cause);
		this.errorCode = errorCode;
	}

	public GenericException(ErrorCode errorCode) {
		super(errorCode.getDefaultMessage());
		this.errorCode = errorCode;
	}

	/**
	 * The local exception keeps its own stack and gets one cause: a new instance with the same
	 * code and message that holds the sender's top stack trace, with the sender's causes below it.
	 * Missing "class", "declaringClass", "methodName" or "lineNumber" keys throw JSONException.
	 */
	public GenericException(ErrorCode errorCode, String message, JSONObject remoteTrace) {
		super(message != null ? message : errorCode.getDefaultMessage());
		this.errorCode = errorCode;

		GenericException cause = null;
		if (remoteTrace.has("cause")) {
			JSONArray causes = remoteTrace.getJSONArray("cause");
			// toJSON lists causes outermost first. Walking backwards builds the innermost one
			// first and lets each earlier entry wrap the one built before it, so entries [A, B]
			// give A wrapping B.
			for (int i = causes.length() - 1 ; i >= 0 ; --i) {
				JSONObject causeJson = causes.getJSONObject(i);

				String remoteClassName = causeJson.getString("class");
				String remoteMessage = JSONUtils.getStringOrNull(causeJson, "message");
				cause = new GenericException(remoteClassName, remoteMessage, cause);

				if (causeJson.has("stackTrace")) {
					JSONArray ste = causeJson.getJSONArray("stackTrace");
					StackTraceElement[] steArray = new StackTraceElement[ste.length()];
					for (int j = 0 ; j < ste.length() ; ++j) {
						JSONObject stackTraceElement = ste.getJSONObject(j);
						steArray[j] = new StackTraceElement(stackTraceElement.getString("declaringClass"), stackTraceElement.getString("methodName"), JSONUtils.getStringOrNull(stackTraceElement, "fileName"), stackTraceElement.getInt("lineNumber"));
					}
					cause.setStackTrace(steArray);
				}
			}
		}

		GenericException remoteException = new GenericException(errorCode, message, cause);

		if (remoteTrace.has("stackTrace")) {
			JSONArray ste = remoteTrace.getJSONArray("stackTrace");
			StackTraceElement[] steArray = new StackTraceElement[ste.length()];
			for (int i = 0 ; i < ste.length() ; ++i) {
				JSONObject stackTraceElement = ste.getJSONObject(i);
				steArray[i] = new StackTraceElement(stackTraceElement.getString("declaringClass"), stackTraceElement.getString("methodName"), JSONUtils.getStringOrNull(stackTraceElement, "fileName"), stackTraceElement.getInt("lineNumber"));
			}
			remoteException.setStackTrace(steArray);
		}
		// initCause is allowed here because the super call above set no cause, and it may be
		// called only once.
		this.initCause(remoteException);
	}

	/**
	 * Used only for rebuilt remote causes: errorCode stays UNSPECIFIED and remoteClassName drives
	 * toString.
	 */
	private GenericException(String remoteClassName, String message, Throwable cause) {
		super(message, cause);
		this.remoteClassName = remoteClassName;
	}

	public GenericException(String message, Throwable cause) {
		super(message, cause);
	}

	public GenericException(String message) {
		super(message);
	}

	public GenericException(Throwable cause) {
		super(cause);
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Produces
	 * {"header":{"type":"error"},"error":{"message","errorCode","remoteTrace":{"stackTrace":[...],"cause":[...]}}}.
	 * JSONObject.append creates each array on first use, so with no stack or no causes the array
	 * is absent rather than empty.
	 */
	public JSONObject toJSON() {
		JSONObject message = new JSONObject();
		JSONObject header = new JSONObject();
		JSONObject error = new JSONObject();
		message.put("header", header);
		message.put("error", error);
		header.put("type", "error");
		error.put("message", getLocalizedMessage());
		if (errorCode != null) {
			error.put("errorCode", errorCode.getErrorCode());
		}

		JSONObject remoteTrace = new JSONObject();
		error.put("remoteTrace", remoteTrace);

		StackTraceElement[] stackTraces = getStackTrace();
		for (StackTraceElement stackTraceElement : stackTraces) {
			JSONObject ste = new JSONObject();
			JSONUtils.putValueOrNull(ste, "fileName", stackTraceElement.getFileName());
			ste.put("declaringClass", stackTraceElement.getClassName());
			ste.put("methodName", stackTraceElement.getMethodName());
			ste.put("lineNumber", stackTraceElement.getLineNumber());
			remoteTrace.append("stackTrace", ste);
		}

		// Follows getCause until null and appends each level in order, so index 0 is the direct
		// cause of this exception.
		for (Throwable cause = this.getCause() ; cause != null ; cause = cause.getCause()) {
			JSONObject causeJson = new JSONObject();
			causeJson.put("class", cause.getClass().getName());
			JSONUtils.putValueOrNull(causeJson, "message", cause.getLocalizedMessage());

			stackTraces = cause.getStackTrace();
			for (StackTraceElement stackTraceElement : stackTraces) {
				JSONObject ste = new JSONObject();
				JSONUtils.putValueOrNull(ste, "fileName", stackTraceElement.getFileName());
				ste.put("declaringClass", stackTraceElement.getClassName());
				ste.put("methodName", stackTraceElement.getMethodName());
				ste.put("lineNumber", stackTraceElement.getLineNumber());
				causeJson.append("stackTrace", ste);
			}

			remoteTrace.append("cause", causeJson);
		}

		return message;
	}

	@Override
	public String toString() {
		if (remoteClassName != null) {
			String className = remoteClassName;
			String message = getLocalizedMessage();
			return (message != null) ? (className + ": " + message) : className;
		} else {
			return super.toString();
		}
	}
}
