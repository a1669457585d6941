package com.velteno.liboffers.model;

/**
 * Out-parameter filled by a controller call: whether it succeeded, why it failed and its result.
 */
public class CallbackContainer<T> {

	/**
	 * Stays false, with reason and result null, until the controller call sets them.
	 */
	private boolean success = false;
	private String reason;
	private T result;

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}
}
