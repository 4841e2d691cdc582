package com.ibm.sa.cm.util.dial;

/**
 * This interface holds methods used to control the state of a dialer.
 */
public interface PPPDialer {
	/**
	 * sets dialer configuration.
	 * 
	 * @param p_dial -
	 *            Dialer configuration.
	 * @throws Exception if Dialer configuration is invalid.
	 */
	public void setDial(Dial p_dial) throws Exception;

	/**
	 * Returns the Dial instance.
	 */
	public Dial getDial();

	/**
	 * Sets up ppp connection to modem. it then returns.
	 * @throws Exception --
	 *             connection could not be established.
	 */
	public void dial() throws Exception;

	/**
	 * Sets up network addresses.
	 * @throws Exception --
	 *             Could not establish gateway.
	 */
	public void setNetwork() throws Exception;

	/**
	 * Disconnect the dialer.
	 * @throws Exception --
	 *             disconnect failed.
	 */
	public void disconnect() throws Exception;

	/**
	 * Verifies the connection is still alive.
	 * @return true if connected
	 */
	public boolean isAlive();

}
