/*
 * Maps admin HTTP endpoints under /api/admin onto AdminService, which builds the full
 * ResponseEntity; the controller only binds parameters. The class itself performs no role or
 * permission check.
 */
package com.dormerex.gpu.controller;

import com.dormerex.gpu.dto.AssignRoleDto;
import com.dormerex.gpu.dto.ListRequestDto;
import com.dormerex.gpu.dto.Response;
import com.dormerex.gpu.service.AdminService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/admin")
public class AdminController {

    @Autowired
    AdminService adminService;

    @GetMapping("/kyc/list")
    public ResponseEntity<Response> kycRequestList(ListRequestDto listRequestDto) throws Exception {
        return adminService.kycRequestList(listRequestDto);
    }

    @GetMapping("/user/list")
    public ResponseEntity<Response> userList(ListRequestDto listRequestDto) throws Exception {
        return adminService.userList(listRequestDto);
    }

    @PostMapping("/user/assign-role")
    public ResponseEntity<Response> assignRole(@RequestBody AssignRoleDto assignRoleDto) throws Exception {
        return adminService.assignRole(assignRoleDto);
    }

    @GetMapping("/user/functionality")
    public ResponseEntity<Response> userFunctionality(@RequestParam Long id) throws Exception {
        return adminService.userFunctionality(id);
    }

    @PostMapping("/kyc/approve")
    public ResponseEntity<Response> kycApprove(@RequestParam Long id) throws Exception {
        return adminService.kycApprove(id);
    }

    @PostMapping("/kyc/reject")
    public ResponseEntity<Response> kycReject(@RequestParam Long id, @RequestParam(required = false) String optionalReason) throws Exception {
        return adminService.kycReject(id, optionalReason);
    }
}
