/*
 * Lists the two account kinds, personal and professional, as enum constants.
 */
package com.dormerex.gpu.enums;

public enum AccountType {
    PERSONAL,
    PROFESSIONAL
}
