/* Stand-in for the CUE appliance (entity API): not the product. See README "Stand-ins". */
package com.cisco.aesop.entity;

public class AesopEntityException extends Exception {
	public AesopEntityException(String msg) {
		super(msg);
	}
}
