/*
 * JPA entity for a user's billing contact, stored in the billing_detail table. Each row links to
 * one user through user_id.
 */
package com.dormerex.gpu.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "billing_detail")
public class BillingDetail extends BaseEntity {

  /**
   * The database assigns the key from an identity column when the row is inserted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  private String name;
  private String email;
  private String phone;
  private String company;
  private String vat;
  private String address;
  private String city;
  private String state;
  private String country;
  private String zip;
  /**
   * The unique constraint on user_id allows at most one billing row per user.
   */
  @OneToOne
  @JoinColumn(name = "user_id", unique = true)
  private User user;
}
