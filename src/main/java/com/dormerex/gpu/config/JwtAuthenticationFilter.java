/*
 * Turns a Bearer header into a Spring Security authentication for the current request. A token
 * counts only if JwtUtil accepts its signature and expiry, its subject is the email of an existing
 * user, and it equals the token stored on that user. The granted authority comes from the user's
 * role as read from the database on this request. A request that fails any check goes on with no
 * authentication set.
 */
package com.dormerex.gpu.config;

import com.dormerex.gpu.entity.User;
import com.dormerex.gpu.repository.UserRepository;
import com.dormerex.gpu.util.JwtUtil;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Accepts a Bearer token only while it is valid and still the one stored on its user, so a logout
 * ends it.
 */
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    /**
     * Used on every request to load the user named by the token's subject.
     */
    private final UserRepository userRepository;

    public JwtAuthenticationFilter(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        if (header != null && header.startsWith("Bearer ")) {
            // Seven is the length of "Bearer ", so what remains is the raw token.
            String token = header.substring(7);
            if (JwtUtil.validateToken(token)) {
                User user = userRepository.findByEmail(JwtUtil.getUsernameFromToken(token));
                // Since the role is read here on each request, a role changed in the database
                // applies to tokens that were already issued.
                if (user != null && token.equals(user.getToken())) {
                    // The ROLE_ prefix is what lets hasAnyRole("ADMIN", "SUPER_ADMIN") in
                    // SecurityConfig match. Credentials stay null because the token has already
                    // been checked.
                    SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                            user.getEmail(), null, List.of(new SimpleGrantedAuthority("ROLE_" + user.getRole().name()))));
                }
            }
        }
        // Reached on every path. Protected routes without an authentication then get the 401 entry
        // point set in SecurityConfig.
        chain.doFilter(request, response);
    }
}
