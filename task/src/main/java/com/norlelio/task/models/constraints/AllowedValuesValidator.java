/*
 * Checks a String against the values of its AllowedValues annotation; initialize must run first,
 * storing the list that isValid then searches.
 */
package com.norlelio.task.models.constraints;

import java.util.Arrays;
import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validates the {@link AllowedValues} constraint.
 */
public class AllowedValuesValidator implements ConstraintValidator<AllowedValues, String> {

    private List<String> allowedValues;

    @Override
    public void initialize(AllowedValues constraint) {
        this.allowedValues = Arrays.asList(constraint.value());
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Null passes; matching is exact and case-sensitive, so "Open" fails against "open".
        return value == null || allowedValues.contains(value);
    }
}
