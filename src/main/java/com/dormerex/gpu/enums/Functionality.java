/*
 * Admin capabilities; a FULL_ACCESS grant also satisfies any check made through
 * AdminFunctionalityRepository.hasPermission.
 */
package com.dormerex.gpu.enums;

public enum Functionality {
    FULL_ACCESS,
    KYC_REQUEST,
    ADMIN_MANAGER
}
