/*
 * Mapped superclass that gives subclasses created and modified timestamps, filled by JPA lifecycle
 * callbacks before insert and update rather than by callers.
 */
package com.dormerex.gpu.entity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@MappedSuperclass
public abstract class BaseEntity implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  /**
   * With updatable set to false, the insert-time value is left out of later UPDATE statements.
   */
  @Column(name = "created_datetime", updatable = false)
  protected Date createdDatetime;
  
  @Column(name = "modified_datetime")
  protected Date modifiedDatetime;
  
  @PrePersist
  public void prePersist() {
    createdDatetime = new Date();
    // Reusing the same Date instance makes both timestamps equal on a new row.
    modifiedDatetime = createdDatetime;
  }
  
  @PreUpdate
  public void preUpdate() {
    modifiedDatetime = new Date();
  }
  
}
