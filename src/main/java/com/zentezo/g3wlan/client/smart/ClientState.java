/*
 * A mutable holder for three client states, starting at notRun, login and notCheck. It uses plain
 * getters and setters, with no checks on which transitions happen and no synchronization.
 */
package com.zentezo.g3wlan.client.smart;

public class ClientState {

	public enum RunState {
		notRun,
		runInBackground,
		runInForeground,
	}
	
	public enum Page {
		login,
		connection,
	}
	
	/**
	 * The class allows any update state to follow any other; the order of the values implies no
	 * enforced sequence.
	 */
	public enum UpdateState {
		notCheck,
		checking,
		needDownload,
		downloading,
		downloadFailed,
		needInstall,
		ignoreUpdate,
	}
	
	private RunState runState = RunState.notRun;
	private Page page = Page.login;
	private UpdateState updateState = UpdateState.notCheck;

	public RunState getRunState() {
		return runState;
	}
	public void setRunState(RunState runState) {
		this.runState = runState;
	}
	public Page getPage() {
		return page;
	}
	public void setPage(Page page) {
		this.page = page;
	}
	
	public UpdateState getUpdateState() {
		return updateState;
	}
	public void setUpdateState(UpdateState updateState) {
		this.updateState = updateState;
	}
	
	
}
