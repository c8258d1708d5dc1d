/*
 * Stored license states; response codes like NOT_FOUND are not among them.
 */
package com.valdara.entity;

public enum LicenseStatus { ACTIVE, EXPIRED, REVOKED, SUSPENDED }
