/*
 * Stores file locations keyed by a string id; getPathById returns only the path, or null for an
 * unknown id.
 */
package com.dormerex.gpu.repository;

import com.dormerex.gpu.entity.FileLocation;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface FileLocationRepository extends JpaRepository<FileLocation, String> {

    @Query("select f.filePath from FileLocation f where f.id = :id")
    String getPathById(String id);
}
