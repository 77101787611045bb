package com.fenvitor.beaglepro.event;

/**
 * Posted when the user logs in, registers or logs out; subscribers read the new state from SPUtils.
 */
public class AuthEvent {
}
