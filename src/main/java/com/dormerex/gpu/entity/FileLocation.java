/*
 * Persists a file path under a string id that the entity generates for itself just before insert
 * when none was assigned.
 */
package com.dormerex.gpu.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "file_location")
public class FileLocation {

  @Id
  @Column(nullable = false, updatable = false)
  private String id;

  @Column(nullable = false, name = "file_path")
  private String filePath;

  @PrePersist
  public void generateId() {
    if (this.id == null) {
      // A random UUID, a hyphen, then the current epoch milliseconds; an id set beforehand is kept
      // unchanged.
      id = UUID.randomUUID().toString() + "-" + new Date().getTime();

    }
  }
}
