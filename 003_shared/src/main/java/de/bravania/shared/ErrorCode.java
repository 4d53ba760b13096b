/*
 * Interned error codes: from() looks a code string up in a static registry and creates and stores
 * an instance only the first time it sees that string, so each code string maps to one shared
 * object. The predefined constants register themselves during class initialisation, so the
 * registry field must stay declared above them. Equality compares the code string and also accepts
 * a plain String.
 */
package de.bravania.shared;

import java.util.HashMap;
import java.util.Map;

public final class ErrorCode {

	private static final Map<String, ErrorCode> singletonMap = new HashMap<>();

	public static final ErrorCode NO_SUCH_METHOD = ErrorCode.from("E020", "Die angegebene Methode wurde auf dem Ziel-Modul nicht gefunden");
	public static final ErrorCode NO_SUCH_PARAMETER = ErrorCode.from("E030", "Der angegebene Parameter ist nicht bekannt");
	public static final ErrorCode PARAMETER_MISSING = ErrorCode.from("E031", "Ein obligatorischer Parameter wurde nicht angegeben");
	public static final ErrorCode PARAMETER_FORMAT_ERROR = ErrorCode.from("E032", "Ein angegebener Parameter weist ein falsches Format auf");
	public static final ErrorCode PARAMETER_IS_NULL = ErrorCode.from("E035", "Ein obligatorischer Parameter war null");
	public static final ErrorCode UNSPECIFIED = ErrorCode.from("E999", "Unspezifizierter Fehler");

	private String errorCode;
	private String defaultMessage;

	/**
	 * The first registration fixes the default message. A later from("E031", "other") returns the
	 * existing instance with its original text, and from("X") creates one with a null message.
	 */
	public static ErrorCode from(String errorCode, String defaultMessage) {
		ErrorCode code = singletonMap.get(errorCode);
		if (code == null) {
			code = new ErrorCode(errorCode, defaultMessage);
			singletonMap.put(errorCode, code);
		}
		return code;
	}

	public static ErrorCode from(String errorCode) {
		return ErrorCode.from(errorCode, null);
	}

	/**
	 * Converts the number by plain string concatenation with no prefix, so from(20) registers the
	 * key "20", an instance separate from E020.
	 */
	public static ErrorCode from(int errorCode) {
		return ErrorCode.from(errorCode + "", null);
	}

	public static ErrorCode from(int errorCode, String defaultMessage) {
		return ErrorCode.from(errorCode + "", defaultMessage);
	}

	private ErrorCode(String errorCode, String defaultMessage) {
		this.errorCode = errorCode;
		this.defaultMessage = defaultMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * Changes the code on the shared instance for every holder, while the registry keeps it under
	 * the old key.
	 */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof ErrorCode) {
			ErrorCode other = (ErrorCode)obj;
			return this.errorCode.equals(other.errorCode);
		} else if (obj instanceof String) {
			String other = (String)obj;
			return this.errorCode.equals(other);
		} else return false;
	}

	@Override
	public String toString() {
		return errorCode;
	}

	public String getDefaultMessage() {
		return defaultMessage;
	}
}
