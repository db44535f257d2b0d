/*
 * Admin operations on users and KYC: approving or rejecting a request with a reason, assigning a
 * role, reporting a user's functionalities, and paging KYC requests or users. Each method returns
 * a complete HTTP response.
 */
package com.dormerex.gpu.service;

import com.dormerex.gpu.dto.AssignRoleDto;
import com.dormerex.gpu.dto.ListRequestDto;
import com.dormerex.gpu.dto.Response;

import org.springframework.http.ResponseEntity;

public interface AdminService {

    ResponseEntity<Response> kycApprove(Long id) throws Exception;

    ResponseEntity<Response> userFunctionality(Long id) throws Exception;

    ResponseEntity<Response> assignRole(AssignRoleDto assignRoleDto) throws Exception;

    ResponseEntity<Response> kycReject(Long id, String reason) throws Exception;

    ResponseEntity<Response> kycRequestList(ListRequestDto listRequestDto) throws Exception;

    ResponseEntity<Response> userList(ListRequestDto listRequestDto) throws Exception;
}
