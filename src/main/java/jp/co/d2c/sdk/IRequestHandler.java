/*
 * Sends packages; ARTAdFactory hands out ARTRequestHandler, which sends each one on its own
 * thread.
 */
package jp.co.d2c.sdk;

public interface IRequestHandler {

	void sendPackage(ARTActivityPackage activityPackage);
}
