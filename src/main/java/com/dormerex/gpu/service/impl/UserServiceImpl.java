/*
 * Handles the signed-in user's profile, password, logout, billing details and KYC submission. Each
 * operation first resolves the current user through findLoginUser, which looks up the request
 * principal's name as an email. It fails with NOT_FOUND when no user matches. Changes are saved
 * through the repositories, and a success response is built from a message key. KYC submission
 * stores the uploaded file, saves one request per user and emails all admins.
 */
package com.dormerex.gpu.service.impl;

import com.dormerex.gpu.config.ApplicationPropertyConfig;
import com.dormerex.gpu.dto.BillingDetailsDto;
import com.dormerex.gpu.dto.ChangUserProfileDto;
import com.dormerex.gpu.dto.ChangePasswordDto;
import com.dormerex.gpu.dto.FunctionalityDto;
import com.dormerex.gpu.dto.KycDto;
import com.dormerex.gpu.dto.ProfileDto;
import com.dormerex.gpu.dto.Response;
import com.dormerex.gpu.entity.BillingDetail;
import com.dormerex.gpu.entity.FileLocation;
import com.dormerex.gpu.entity.KycRequest;
import com.dormerex.gpu.entity.User;
import com.dormerex.gpu.enums.AccountType;
import com.dormerex.gpu.enums.Role;
import com.dormerex.gpu.exception.CustomException;
import com.dormerex.gpu.repository.AdminFunctionalityRepository;
import com.dormerex.gpu.repository.BillingDetailRepository;
import com.dormerex.gpu.repository.KycRequestRepository;
import com.dormerex.gpu.repository.UserRepository;
import com.dormerex.gpu.service.EmailSenderService;
import com.dormerex.gpu.service.UserService;
import com.dormerex.gpu.util.MessageUtils;
import com.dormerex.gpu.util.Utils;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class UserServiceImpl implements UserService {

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private KycRequestRepository kycRequestRepository;

    @Autowired
    private BillingDetailRepository billingDetailRepository;

    @Autowired
    private AdminFunctionalityRepository adminFunctionalityRepository;

    @Autowired
    private EmailSenderService emailSenderService;

    @Autowired
    private PasswordEncoder passwordEncoder;

    /**
     * Spring injects a proxy here, so this singleton sees the HttpServletRequest of the current
     * thread's request.
     */
    @Autowired
    private HttpServletRequest request;

    @Override
    public User findLoginUser(boolean check) throws CustomException {
        // With check false, a missing principal or unknown email returns null instead of throwing.
        Principal principal = request.getUserPrincipal();
        User user = principal == null ? null : userRepository.findByEmail(principal.getName());
        if (check && user == null) {
            throw new CustomException(MessageUtils.message("user.found.error"), HttpStatus.NOT_FOUND);
        }
        return user;
    }

    @Override
    public ResponseEntity<Response> profile() throws Exception {
        User user = findLoginUser(true);

        return Response.generateRestResponse(MessageUtils.message("user.get.profile.success"), getProfileDto(user), HttpStatus.OK);
    }

    @Override
    public ProfileDto getProfileDto(User user) {
        BillingDetailsDto billingDetailsDto = billingDetailRepository.getByUserId(user.getId());
        // Admin functionality is loaded only for SUPER_ADMIN and ADMIN; for any other role the
        // ProfileDto carries null.
        List<FunctionalityDto> functionalityList = (user.getRole().equals(Role.SUPER_ADMIN)
                || user.getRole().equals(Role.ADMIN)
        ) ? adminFunctionalityRepository.getFunctionalityList(user.getId()): null;
        return new ProfileDto(
                user.getName(), user.getEmail(), user.getRole(), user.getCompany(), user.getIndustry(),
                user.getCreatedDatetime(), user.getAccType(), user.isKycVerified(), billingDetailsDto, functionalityList
        );

    }

    @Override
    public ResponseEntity<Response> updateProfile(ChangUserProfileDto changUserProfileDto) throws Exception {
        User user = findLoginUser(true);
        // The name is always overwritten, including with null. Company and industry are applied
        // only for PROFESSIONAL accounts and are otherwise ignored.
        user.setName(changUserProfileDto.getName());

        if (user.getAccType().equals(AccountType.PROFESSIONAL)) {
            user.setCompany(changUserProfileDto.getCompany());
            user.setIndustry(changUserProfileDto.getIndustry());
        }

        userRepository.save(user);

        return Response.generateRestResponse(MessageUtils.message("user.updated.success"), HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Response> changePassword(ChangePasswordDto changePasswordDto) throws Exception {
        User user = findLoginUser(true);

        // The old password is checked against the stored hash before the new one is encoded. A
        // mismatch throws BAD_REQUEST and nothing is saved.
        if (!passwordEncoder.matches(changePasswordDto.getOldPassword(), user.getPassword())) {
            throw new CustomException(MessageUtils.message("user.change.password.error"), HttpStatus.BAD_REQUEST);
        }

        user.setPassword(passwordEncoder.encode(changePasswordDto.getNewPassword()));
        userRepository.save(user);

        return Response.generateRestResponse(MessageUtils.message("user.change.password.success"), HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Response> logout() throws Exception {
        User user = findLoginUser(true);
        // Clears the stored token on the user record and persists the change.
        user.setToken(null);
        userRepository.save(user);
        return Response.generateRestResponse(MessageUtils.message("logout.success"), HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Response> addUpdateBilling(BillingDetailsDto billingDetailsDto) throws Exception {
        User user = findLoginUser(true);
        // Upsert: an existing billing record is updated in place, otherwise a new one is created
        // and linked to the user.
        BillingDetail billingDetail = billingDetailRepository.findByUserId(user.getId());

        if (billingDetail == null) {
            billingDetail = new BillingDetail();
            billingDetail.setUser(user);
        }

        billingDetail.setName(billingDetailsDto.getName());
        billingDetail.setEmail(billingDetailsDto.getEmail());
        billingDetail.setPhone(billingDetailsDto.getPhone());

        if (user.getAccType().equals(AccountType.PROFESSIONAL)) {
            // PROFESSIONAL accounts must provide both company and VAT. The exception fires before
            // save, so the earlier setters are not persisted by this method. For other account
            // types, an existing record keeps its old company and VAT.
            if (Utils.isNullOrBlank(billingDetailsDto.getCompany()) || Utils.isNullOrBlank(billingDetailsDto.getVat())) {
                throw new CustomException(MessageUtils.message("company.vat.error"), HttpStatus.BAD_REQUEST);
            }
            billingDetail.setCompany(billingDetailsDto.getCompany());
            billingDetail.setVat(billingDetailsDto.getVat());
        }

        billingDetail.setAddress(billingDetailsDto.getAddress());
        billingDetail.setCity(billingDetailsDto.getCity());
        billingDetail.setState(billingDetailsDto.getState());
        billingDetail.setCountry(billingDetailsDto.getCountry());
        billingDetail.setZip(billingDetailsDto.getZip());

        billingDetailRepository.save(billingDetail);

        return Response.generateRestResponse(MessageUtils.message("billing.update.success"), HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Response> addKyc(KycDto kycDto, MultipartFile file) throws Exception {
        User user = findLoginUser(true);

        // Checks run in order: a user already verified is rejected, then a user with a pending
        // request, so each user has at most one KYC request.
        if (user.isKycVerified()) {
            throw new CustomException(MessageUtils.message("kyc.already.verified.error"), HttpStatus.BAD_REQUEST);
        }

        KycRequest kycRequest = kycRequestRepository.findByUserId(user.getId());
        if (kycRequest != null) {
            throw new CustomException(MessageUtils.message("kyc.exists.error"), HttpStatus.BAD_REQUEST);
        }

        kycRequest = new KycRequest();
        kycRequest.setUser(user);
        kycRequest.setDocument(kycDto.getDocument());

        FileLocation fileLocation = new FileLocation();
        // Utils.addFile stores the upload under the KYC base path, and the value it returns
        // becomes the request's file path.
        fileLocation.setFilePath(Utils.addFile(ApplicationPropertyConfig.KYC_FILE_BASE_PATH, file));
        kycRequest.setFileLocation(fileLocation);
        // The saved entity is reassigned so its creation time can be passed on to the admin email.
        kycRequest = kycRequestRepository.save(kycRequest);

        List<String> adminEmails = userRepository.findAllAdminEmails();

        // The email is skipped when no admin addresses exist, since an empty tos array would leave
        // the message with no recipients.
        if (!adminEmails.isEmpty()) {
            emailSenderService.sendKycRequestEmail(user, kycRequest.getCreatedDatetime(), adminEmails);
        }

        return Response.generateRestResponse(MessageUtils.message("kyc.add.success"), HttpStatus.OK);
    }
}
