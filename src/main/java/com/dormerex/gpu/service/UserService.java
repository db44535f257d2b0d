/*
 * Operations on the logged-in user: reading and updating the profile, changing the password,
 * logging out, managing billing details and uploading a KYC document. findLoginUser resolves the
 * current user, and getProfileDto converts a User into the profile view.
 */
package com.dormerex.gpu.service;

import com.dormerex.gpu.dto.BillingDetailsDto;
import com.dormerex.gpu.dto.ChangUserProfileDto;
import com.dormerex.gpu.dto.ChangePasswordDto;
import com.dormerex.gpu.dto.KycDto;
import com.dormerex.gpu.dto.ProfileDto;
import com.dormerex.gpu.dto.Response;
import com.dormerex.gpu.entity.User;
import com.dormerex.gpu.exception.CustomException;

import jakarta.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public interface UserService {

    /**
     * May throw CustomException; check decides whether a missing login user throws instead of
     * coming back as null.
     */
    User findLoginUser(boolean check) throws CustomException;

    ResponseEntity<Response> profile() throws Exception;

    ProfileDto getProfileDto(User user);

    ResponseEntity<Response> updateProfile(ChangUserProfileDto changUserProfileDto) throws Exception;

    ResponseEntity<Response> changePassword(@Valid ChangePasswordDto changePasswordDto) throws Exception;

    ResponseEntity<Response> logout() throws Exception;

    ResponseEntity<Response> addUpdateBilling(@Valid BillingDetailsDto billingDetailsDto) throws Exception;

    /**
     * fileDoc carries the uploaded document that goes with the KYC details.
     */
    ResponseEntity<Response> addKyc(@Valid KycDto kycDto, MultipartFile fileDoc) throws Exception;
}
