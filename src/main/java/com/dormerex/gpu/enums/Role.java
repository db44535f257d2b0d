/*
 * Three roles; UserRepository matches SUPER_ADMIN by its text, so renaming constants breaks that
 * query.
 */
package com.dormerex.gpu.enums;

public enum Role {
    SUPER_ADMIN,
    ADMIN,
    USER
}
