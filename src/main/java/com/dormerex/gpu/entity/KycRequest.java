/*
 * Records a submitted document for a User together with its stored FileLocation, and inherits
 * created and modified timestamps from BaseEntity.
 */
package com.dormerex.gpu.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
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
@Table(name = "kyc_request")
public class KycRequest extends BaseEntity{

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(nullable = false)
  private String document;
  /**
   * The file row is required and loaded lazily; it is saved and removed together with this request
   * through the cascade, and orphanRemoval deletes it when it is replaced or detached.
   */
  @OneToOne(optional = false, fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "file_location_id", nullable = false)
  private FileLocation fileLocation;
  /**
   * Many requests may point to the same user.
   */
  @ManyToOne
  @JoinColumn(name = "user_id")
  private User user;
}
