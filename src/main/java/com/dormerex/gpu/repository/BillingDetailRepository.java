/*
 * Finds a user's billing record either as the entity or as a BillingDetailsDto projection of its
 * contact and address fields.
 */
package com.dormerex.gpu.repository;

import com.dormerex.gpu.dto.BillingDetailsDto;
import com.dormerex.gpu.entity.BillingDetail;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface BillingDetailRepository extends JpaRepository<BillingDetail, Long> {

    /**
     * Returns null when the user has no billing record.
     */
    @Query("select b from BillingDetail b where b.user.id = :id")
    BillingDetail findByUserId(Long id);

    @Query("select new com.dormerex.gpu.dto.BillingDetailsDto(b.name, b.email, b.phone, b.company, b.vat, " +
            "b.address, b.city, b.state, b.country, b.zip) from BillingDetail b where b.user.id = :id")
    BillingDetailsDto getByUserId(Long id);
}
