package com.mivotor.fcsdk.android.phone;

/**
 * A call status with the error details that came with it.
 */
public class CallStatusInfo {

	private final CallStatus callStatus;
	private final boolean error;
	private final String message;
	private final String reason;

	private CallStatusInfo(CallStatus callStatus, boolean error, String message, String reason) {
		this.callStatus = callStatus;
		this.error = error;
		this.message = message;
		this.reason = reason;
	}

	public CallStatus getCallStatus() {
		return callStatus;
	}

	public boolean isError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String toString() {
		return callStatus + (error ? " error" : "") + " message=" + message + " reason=" + reason;
	}

	public static class Builder {
		private boolean error;
		private String message;
		private String reason;

		public Builder() {
		}

		public Builder isError(boolean error) {
			this.error = error;
			return this;
		}

		public Builder message(String message) {
			this.message = message;
			return this;
		}

		public Builder reason(String reason) {
			this.reason = reason;
			return this;
		}

		public CallStatusInfo build(CallStatus callStatus) {
			return new CallStatusInfo(callStatus, error, message, reason);
		}
	}
}
