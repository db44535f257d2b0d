/*
 * Persists one permission row per admin user and Functionality, with read, write and delete flags;
 * the unique constraint on admin_id plus functionality rejects a second row for the same pair, so
 * changes must update the existing row.
 */
package com.dormerex.gpu.entity;

import com.dormerex.gpu.enums.Functionality;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "admin_functionality", uniqueConstraints = {@UniqueConstraint(columnNames = {"admin_id", "functionality"})})
public class AdminFunctionality {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(nullable = false)
  @Enumerated(EnumType.STRING)
  private Functionality functionality;
  // Each flag defaults to false in Java and to 0 in the column definition, so access stays off
  // unless explicitly set.
  @Column(name = "read_access", columnDefinition = "BIT(1) DEFAULT 0")
  private boolean read = false;
  @Column(name = "write_access", columnDefinition = "BIT(1) DEFAULT 0")
  private boolean write = false;
  @Column(name = "delete_access", columnDefinition = "BIT(1) DEFAULT 0")
  private boolean delete = false;
  @ManyToOne
  @JoinColumn(name = "admin_id")
  private User admin;
}
