/*
 * Empty base class with no fields or methods of its own.
 */
package com.zentezo.g3wlan.client.smart.mac;

public class BaseReq {
}
