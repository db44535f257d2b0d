/*
 * Finds users by email, collects super-admin emails, and pages a filtered user list as GetUsersDto
 * rows.
 */
package com.dormerex.gpu.repository;

import com.dormerex.gpu.dto.GetUsersDto;
import com.dormerex.gpu.entity.User;
import com.dormerex.gpu.enums.Role;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface UserRepository extends JpaRepository<User, Long> {

    User findByEmail(String email);

    /**
     * Returns emails with role SUPER_ADMIN only, not ADMIN.
     */
    @Query("select u.email from User u where u.role = 'SUPER_ADMIN'")
    List<String> findAllAdminEmails();

    /**
     * A null role skips the role filter and an empty search skips text matching. Otherwise the
     * email or the name must contain search.
     */
    @Query("SELECT new com.dormerex.gpu.dto.GetUsersDto(u.id, u.name, u.email, u.role, " +
            "u.accType, u.company, u.industry, u.isVerified, u.kycVerified) " +
            "FROM User u WHERE (:role IS NULL OR u.role = :role) " +
            "AND ( :search = '' OR u.email LIKE %:search% OR u.name LIKE %:search%)")
    Page<GetUsersDto> getUsersList(String search, Pageable pageable, Role role);
}
