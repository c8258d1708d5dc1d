/*
 * Lifecycle states a client account can be in.
 */
package com.valdara.entity;

public enum ClientStatus { ACTIVE, INACTIVE, SUSPENDED }
