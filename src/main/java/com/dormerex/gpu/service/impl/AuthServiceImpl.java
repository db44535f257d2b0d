/*
 * Account entry for users: password login, Google ID-token sign-in that can also sign up,
 * registration, email verification and password reset. Tokens come from JwtUtil and are keyed by
 * email. Login and social sign-in store the issued token on the user row. Registration and reset
 * links use a token generated with the extra argument 60f and sent by email. verify and
 * setNewPassword later validate such a token, read the email back out of it and load the matching
 * user.
 */
package com.dormerex.gpu.service.impl;

import com.dormerex.gpu.config.ApplicationPropertyConfig;
import com.dormerex.gpu.dto.LoginDto;
import com.dormerex.gpu.dto.LoginResponseDto;
import com.dormerex.gpu.dto.RegisterDto;
import com.dormerex.gpu.dto.ResetLinkDto;
import com.dormerex.gpu.dto.Response;
import com.dormerex.gpu.dto.SetNewPasswordDto;
import com.dormerex.gpu.dto.SocialDto;
import com.dormerex.gpu.dto.SocialSignupDto;
import com.dormerex.gpu.entity.User;
import com.dormerex.gpu.enums.AccountType;
import com.dormerex.gpu.enums.Role;
import com.dormerex.gpu.exception.CustomException;
import com.dormerex.gpu.repository.BillingDetailRepository;
import com.dormerex.gpu.repository.UserRepository;
import com.dormerex.gpu.service.AuthService;
import com.dormerex.gpu.service.EmailSenderService;
import com.dormerex.gpu.service.UserService;
import com.dormerex.gpu.util.JwtUtil;
import com.dormerex.gpu.util.MessageUtils;
import com.dormerex.gpu.util.Utils;
import com.google.gson.Gson;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.web.client.NoOpResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

@Service
public class AuthServiceImpl implements AuthService {

    @Autowired
    private AuthenticationManager authenticationManager;

    @Autowired
    private UserService userService;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private BillingDetailRepository billingDetailRepository;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private EmailSenderService emailSenderService;

    @Override
    public ResponseEntity<Response> login(LoginDto loginDto) throws Exception {
        Authentication authentication = authenticate(loginDto.getEmail(), loginDto.getPassword());
        if (!authentication.isAuthenticated())
            throw new CustomException(MessageUtils.message("invalid.email.password"), HttpStatus.BAD_REQUEST);

        User user = userRepository.findByEmail(loginDto.getEmail());
        if (user == null) {
            throw new CustomException(MessageUtils.message("user.found.error"), HttpStatus.BAD_REQUEST);
        }

        String token = JwtUtil.generateToken(loginDto.getEmail());
        user.setToken(token);
        userRepository.save(user);

        return Response.generateRestResponse(MessageUtils.message("login.success"), new LoginResponseDto(token, userService.getProfileDto(user)), HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Response> socialSignin(String idToken, SocialSignupDto socialSignupDto) throws Exception {
        RestTemplate restTemplate = new RestTemplate();
        // A refused token comes back as a status to check below instead of an exception
        restTemplate.setErrorHandler(new NoOpResponseErrorHandler());

        // The token is passed as a URI variable so that it gets encoded as a single query value
        ResponseEntity<String> getDetails = restTemplate.exchange(ApplicationPropertyConfig.GOOGLE_TOKENINFO_URL + "/tokeninfo?id_token={idToken}", HttpMethod.GET, HttpEntity.EMPTY, String.class, idToken);

        if (getDetails.getStatusCode() != HttpStatus.OK) {
            throw new CustomException(MessageUtils.message("invalid.id.token.error"), HttpStatus.UNAUTHORIZED);
        }

        Gson gson = new Gson();
        SocialDto socialDto = gson.fromJson(getDetails.getBody(), SocialDto.class);
        // Only a token issued to this application's client, for a verified email, signs in
        if (!ApplicationPropertyConfig.GOOGLE_CLIENT_ID.equals(socialDto.getAud()) || !socialDto.isEmailVerified()) {
            throw new CustomException(MessageUtils.message("invalid.id.token.error"), HttpStatus.UNAUTHORIZED);
        }

        User existingUser = userRepository.findByEmail(socialDto.getEmail());
        if (existingUser == null) {
            //Create a new User
            AccountType accountType = socialSignupDto != null && socialSignupDto.getAccType() != null ? socialSignupDto.getAccType() : AccountType.PERSONAL;
            // PROFESSIONAL can only come from a non-null socialSignupDto, so reading its company
            // and industry here cannot hit a null DTO. Both fields must be non-blank.
            if (accountType.equals(AccountType.PROFESSIONAL) && (Utils.isNullOrBlank(socialSignupDto.getCompany()) || Utils.isNullOrBlank(socialSignupDto.getIndustry()))) {
                throw new CustomException(MessageUtils.message("company.industry.error"), HttpStatus.BAD_REQUEST);
            }

            existingUser = new User();
            existingUser.setName(socialDto.getName());
            existingUser.setEmail(socialDto.getEmail());
            existingUser.setRole(Role.USER);
            // Social accounts are marked verified at once, since the token already vouches for the
            // email, and they get an empty password.
            existingUser.setVerified(true);
            existingUser.setPassword("");
            existingUser.setAccType(accountType);

            if (accountType.equals(AccountType.PROFESSIONAL)) {
                existingUser.setCompany(socialSignupDto.getCompany());
                existingUser.setIndustry(socialSignupDto.getIndustry());
            }
        }
        String token = JwtUtil.generateToken(existingUser.getEmail());
        existingUser.setToken(token);
        // The entity returned by save is kept, so the profile DTO is built from the persisted
        // user.
        existingUser = userRepository.save(existingUser);

        return Response.generateRestResponse(MessageUtils.message("login.success"), new LoginResponseDto(token, userService.getProfileDto(existingUser)), HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Response> registerUser(@Valid RegisterDto userDto) throws Exception {

        User existingUser = userRepository.findByEmail(userDto.getEmail());
        if (existingUser != null && existingUser.getEmail() != null && !existingUser.getEmail().isEmpty()) {
            throw new CustomException(MessageUtils.message("email.exists.error"), HttpStatus.NOT_FOUND);
        }

        if (userDto.getAccType().equals(AccountType.PROFESSIONAL) && (Utils.isNullOrBlank(userDto.getCompany()) || Utils.isNullOrBlank(userDto.getIndustry()))) {
            throw new CustomException(MessageUtils.message("company.industry.error"), HttpStatus.BAD_REQUEST);
        }

        User user = new User();
        user.setName(userDto.getName());
        user.setEmail(userDto.getEmail());
        user.setPassword(passwordEncoder.encode(userDto.getPassword()));
        user.setRole(Role.USER);
        user.setAccType(userDto.getAccType());
        // Company and industry are copied for every account type, unlike social sign-in, which
        // sets them only for PROFESSIONAL.
        user.setCompany(userDto.getCompany());
        user.setIndustry(userDto.getIndustry());
        userRepository.save(user);

        // The user row is saved before the verification email goes out, so a failure while sending
        // leaves the account registered but without a link.
        emailSenderService.sendVerificationLinkEmail(user, JwtUtil.generateToken(userDto.getEmail(), 60f));

        return Response.generateRestResponse(MessageUtils.message("user.registered.success"), HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Response> sendResetLink(ResetLinkDto resetLinkDto) throws Exception {
        User existingUser = userRepository.findByEmail(resetLinkDto.getEmail());
        if (existingUser == null) {
            throw new CustomException(MessageUtils.message("user.found.error"), HttpStatus.NOT_FOUND);
        }
        String key = JwtUtil.generateToken(existingUser.getEmail(), 60f);
        // Send link to email
        emailSenderService.sendForgotPasswordLinkEmail(existingUser, key);
        return Response.generateRestResponse(MessageUtils.message("forgot.password.email"), HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Response> setNewPassword(SetNewPasswordDto setNewPasswordDto) throws Exception {
        if (setNewPasswordDto.getKey() != null && JwtUtil.validateToken(setNewPasswordDto.getKey())) {
            String email = JwtUtil.getUsernameFromToken(setNewPasswordDto.getKey());
            User user = userRepository.findByEmail(email);
            if (user != null && user.getEmail().equals(email)) {
                user.setPassword(passwordEncoder.encode(setNewPasswordDto.getPassword()));
                userRepository.save(user);
                return Response.generateRestResponse(MessageUtils.message("password.change.success"), HttpStatus.OK);
            } else {
                throw new CustomException(MessageUtils.message("Invalid.credentials.error"), HttpStatus.BAD_REQUEST);
            }
        } else {
            throw new CustomException(MessageUtils.message("Invalid.credentials.error"), HttpStatus.BAD_REQUEST);
        }
    }

    @Override
    public ResponseEntity<Response> verify(String token) throws Exception {
        if (token != null && JwtUtil.validateToken(token)) {
            String email = JwtUtil.getUsernameFromToken(token);
            User user = userRepository.findByEmail(email);
            if (user == null) {
                throw new CustomException(MessageUtils.message("user.verify.error"), HttpStatus.BAD_REQUEST);
            }
            user.setVerified(true);
            userRepository.save(user);
            return Response.generateRestResponse(MessageUtils.message("user.verify.success"), HttpStatus.OK);
        }
        throw new CustomException(MessageUtils.message("user.verify.error"), HttpStatus.BAD_REQUEST);
    }


    /**
     * Wraps the email and password in a UsernamePasswordAuthenticationToken, with the email as the
     * username, for the configured AuthenticationManager.
     */
    private Authentication authenticate(String username, String password) {
        return authenticationManager.authenticate(
                new UsernamePasswordAuthenticationToken(username, password));
    }
}
