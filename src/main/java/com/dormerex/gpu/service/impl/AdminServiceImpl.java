/*
 * Admin operations over KYC requests, users and per-admin functionality permissions. Most methods
 * first load the logged-in user and pass it to checkAdminPermissions. That check lets a
 * SUPER_ADMIN through and otherwise asks the repository whether the user holds the named read,
 * write or delete flag for one Functionality, failing with FORBIDDEN. KYC approval and rejection
 * end the same way: they email the requester, delete the uploaded file through the path stored for
 * its file location, then delete the request row. Every result is wrapped by
 * Response.generateRestResponse with a localized message key.
 */
package com.dormerex.gpu.service.impl;

import com.dormerex.gpu.dto.AssignRoleDto;
import com.dormerex.gpu.dto.DataAndCount;
import com.dormerex.gpu.dto.FunctionalityDto;
import com.dormerex.gpu.dto.GetUsersDto;
import com.dormerex.gpu.dto.KycRequestDto;
import com.dormerex.gpu.dto.ListRequestDto;
import com.dormerex.gpu.dto.Response;
import com.dormerex.gpu.entity.AdminFunctionality;
import com.dormerex.gpu.entity.KycRequest;
import com.dormerex.gpu.entity.User;
import com.dormerex.gpu.enums.Functionality;
import com.dormerex.gpu.enums.Role;
import com.dormerex.gpu.exception.CustomException;
import com.dormerex.gpu.repository.AdminFunctionalityRepository;
import com.dormerex.gpu.repository.FileLocationRepository;
import com.dormerex.gpu.repository.KycRequestRepository;
import com.dormerex.gpu.repository.UserRepository;
import com.dormerex.gpu.service.AdminService;
import com.dormerex.gpu.service.EmailSenderService;
import com.dormerex.gpu.service.UserService;
import com.dormerex.gpu.util.MessageUtils;
import com.dormerex.gpu.util.Utils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class AdminServiceImpl implements AdminService {

    @Autowired
    KycRequestRepository kycRequestRepository;
    @Autowired
    AdminFunctionalityRepository adminFunctionalityRepository;
    @Autowired
    FileLocationRepository fileLocationRepository;
    @Autowired
    UserService userService;
    @Autowired
    UserRepository userRepository;
    @Autowired
    EmailSenderService emailSenderService;

    @Override
    public ResponseEntity<Response> kycApprove(Long id) throws Exception {
        checkAdminPermissions(userService.findLoginUser(true), Functionality.KYC_REQUEST, "write");
        KycRequest kycRequest = kycRequestRepository.findById(id)
                .orElseThrow(() -> new CustomException(MessageUtils.message("kyc.find.error"), HttpStatus.BAD_REQUEST));
        User user = kycRequest.getUser();
        user.setKycVerified(true);
        userRepository.save(user);
        emailSenderService.sendKycApproveEmail(user);
        // The file path is read through the file location's id, and the request row is deleted
        // only after the file.
        String filePath = fileLocationRepository.getPathById(kycRequest.getFileLocation().getId());
        Utils.deleteFile(filePath);
        kycRequestRepository.delete(kycRequest);

        return Response.generateRestResponse(MessageUtils.message("kyc.approve.success"), HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Response> userFunctionality(Long id) throws Exception {

        List<FunctionalityDto> functionalityList = adminFunctionalityRepository.getFunctionalityList(id);

        return Response.generateRestResponse(MessageUtils.message("success"), functionalityList, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Response> assignRole(AssignRoleDto assignRoleDto) throws Exception {
        checkAdminPermissions(userService.findLoginUser(true), Functionality.ADMIN_MANAGER, "write");
        User user = userRepository.findById(assignRoleDto.getId()).orElseThrow(() -> new CustomException(MessageUtils.message("user.found.error"), HttpStatus.BAD_REQUEST));
        if (user.getRole().equals(Role.SUPER_ADMIN)) {
            throw new CustomException(MessageUtils.message("user.super.admin.error"), HttpStatus.BAD_REQUEST);
        }
        List<Functionality> removeFunc = assignRoleDto.getRemoveFunctionality();
        // A null or empty removal list skips the delete query entirely.
        if (removeFunc != null && !removeFunc.isEmpty()) {
            List<AdminFunctionality> removeList = adminFunctionalityRepository.findByAdminIdAndInFunctionality(assignRoleDto.getId(), removeFunc);
            adminFunctionalityRepository.deleteAll(removeList);
        }

        List<FunctionalityDto> addFunc = assignRoleDto.getFunctionalityDto();
        if (addFunc != null && !addFunc.isEmpty()) {

            for (FunctionalityDto dto : addFunc) {
                // An existing row for this admin and functionality is reused, so a repeated grant
                // updates its flags instead of adding a second row.
                AdminFunctionality adminFunctionality = adminFunctionalityRepository.findByAdminIdAndFunctionality(assignRoleDto.getId(), dto.getFunctionality());
                if (adminFunctionality == null) {
                    adminFunctionality = new AdminFunctionality();
                }
                // Write or delete implies read. For example, read=false, write=true, delete=false
                // is stored as read=true, write=true, delete=false. The DTO itself is changed too.
                if (!dto.isRead()) {
                    if (dto.isDelete() || dto.isWrite()) {
                        dto.setRead(true);
                    }
                }
                adminFunctionality.setAdmin(user);
                adminFunctionality.setFunctionality(dto.getFunctionality());
                adminFunctionality.setRead(dto.isRead());
                adminFunctionality.setWrite(dto.isWrite());
                adminFunctionality.setDelete(dto.isDelete());

                adminFunctionalityRepository.save(adminFunctionality);
            }
            // Promotion happens only when at least one functionality was added. A USER becomes
            // ADMIN, an ADMIN keeps its role, and removing every functionality never demotes
            // anyone.
            if (user.getRole().equals(Role.USER)) {
                user.setRole(Role.ADMIN);
                userRepository.save(user);
            }
        }
        return Response.generateRestResponse(MessageUtils.message("assign.role.success"), HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Response> kycReject(Long id, String optionalReason) throws Exception {
        checkAdminPermissions(userService.findLoginUser(true), Functionality.KYC_REQUEST, "delete");
        KycRequest kycRequest = kycRequestRepository.findById(id)
                .orElseThrow(() -> new CustomException(MessageUtils.message("kyc.find.error"), HttpStatus.BAD_REQUEST));
        User user = kycRequest.getUser();
        emailSenderService.sendKycRejectEmail(user, optionalReason);
        String filePath = fileLocationRepository.getPathById(kycRequest.getFileLocation().getId());
        Utils.deleteFile(filePath);
        kycRequestRepository.delete(kycRequest);
        return Response.generateRestResponse(MessageUtils.message("kyc.reject.success"), HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Response> kycRequestList(ListRequestDto listRequestDto) throws Exception {
        checkAdminPermissions(userService.findLoginUser(true), Functionality.KYC_REQUEST, "read");
        String baseFileUrl = Utils.getBaseFileUrl();
        Pageable pageable = listRequestDto.toPageable().withSort(Sort.Direction.ASC, "createdDatetime");

        Page<KycRequestDto> kycRequestList = kycRequestRepository.getKycRequestList(baseFileUrl, pageable);

        // Returns the current page's items together with the total element and page counts, so the
        // caller can page further.
        return Response.generateRestResponse(MessageUtils.message("kyc.list.success"), new DataAndCount<>(kycRequestList.toList(), kycRequestList.getTotalElements(), kycRequestList.getTotalPages()), HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Response> userList(ListRequestDto listRequestDto) throws Exception {
        checkAdminPermissions(userService.findLoginUser(true), Functionality.ADMIN_MANAGER, "read");
        int page = listRequestDto.getPage() == null ? 0 : listRequestDto.getPage();
        int limit = listRequestDto.getLimit() == null ? 10 : listRequestDto.getLimit();
        String search = listRequestDto.getSearch() == null ? "" : listRequestDto.getSearch().trim();
        Role role = listRequestDto.getRole();

        Pageable pageable = PageRequest.of(page, limit);

        Page<GetUsersDto> usersPage = userRepository.getUsersList(search, pageable, role);

        return Response.generateRestResponse(MessageUtils.message("success"), new DataAndCount<>(usersPage.stream().toList(), usersPage.getTotalElements(), usersPage.getTotalPages()), HttpStatus.OK);

    }

    /**
     * Callers pass "read", "write" or "delete" as the type. A SUPER_ADMIN skips the repository
     * lookup, so it passes every check here.
     */
    private void checkAdminPermissions(User user, Functionality functionality, String type) throws CustomException {
        if (user.getRole().equals(Role.SUPER_ADMIN)) {
            return;
        }
        boolean hasPermission = adminFunctionalityRepository.hasPermission(user.getId(), functionality, type);
        if (!hasPermission) {
            throw new CustomException(MessageUtils.message("Access.denied.error"), HttpStatus.FORBIDDEN);
        }

    }
}
