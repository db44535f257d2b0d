/*
 * Reads per-admin functionality grants, where each row pairs an admin with a Functionality and
 * read, write and delete flags. Lookups by admin id return entities, a single match, or
 * FunctionalityDto projections.
 */
package com.dormerex.gpu.repository;

import com.dormerex.gpu.dto.FunctionalityDto;
import com.dormerex.gpu.entity.AdminFunctionality;
import com.dormerex.gpu.enums.Functionality;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface AdminFunctionalityRepository extends JpaRepository<AdminFunctionality, Long> {

    @Query("select f from AdminFunctionality f where f.admin.id = :id AND f.functionality in :functionalities")
    List<AdminFunctionality> findByAdminIdAndInFunctionality(Long id, List<Functionality> functionalities);

    @Query("select f from AdminFunctionality f where f.admin.id = :id AND f.functionality = :functionality")
    AdminFunctionality findByAdminIdAndFunctionality(Long id, Functionality functionality);

    @Query("SELECT new com.dormerex.gpu.dto.FunctionalityDto(a.functionality, a.read, a.write, a.delete) FROM AdminFunctionality a WHERE a.admin.id = :id")
    List<FunctionalityDto> getFunctionalityList(Long id);

    /**
     * Returns true when the admin has a row for the requested functionality, or a FULL_ACCESS row,
     * whose flag named by type is set. The type must be exactly read, write or delete, and any
     * other string gives false. For example, a FULL_ACCESS row with write set allows (KYC_REQUEST,
     * "write").
     */
    @Query("SELECT CASE WHEN COUNT(af) > 0 THEN true ELSE false END FROM AdminFunctionality af " +
            "WHERE af.admin.id = :adminId AND (af.functionality = :functionality OR af.functionality = 'FULL_ACCESS') AND " +
            "((:type = 'read' AND af.read = true) OR (:type = 'write' AND af.write = true) OR (:type = 'delete' AND af.delete = true))")
    boolean hasPermission(Long adminId, Functionality functionality, String type);
}
