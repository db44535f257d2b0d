/*
 * Persists an account with a unique email, a role and an account type stored by enum name, and
 * verification and KYC flags that start false; timestamps come from BaseEntity.
 */
package com.dormerex.gpu.entity;

import com.dormerex.gpu.enums.AccountType;
import com.dormerex.gpu.enums.Role;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.Email;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "users")
public class User extends BaseEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(nullable = false)
  private String name;

  @Column(nullable = false, unique = true)
  @Email
  private String email;

  /**
   * Nullable, unlike name, email, role and accType, so an account can exist without a password.
   */
  @Column
  private String password;

  @Column(nullable = false)
  @Enumerated(EnumType.STRING)
  private Role role;

  @Column(name = "is_verified", columnDefinition = "BIT(1) DEFAULT 0")
  private boolean isVerified = false;

  @Column(name = "token")
  private String token;

  @Column(name = "kyc_verified", columnDefinition = "BIT(1) DEFAULT 0")
  private boolean kycVerified = false;

  @Column(nullable = false, name = "acc_type")
  @Enumerated(EnumType.STRING)
  private AccountType accType;

  @Column(name = "company")
  private String company;

  @Column(name = "industry")
  private String industry;
}
