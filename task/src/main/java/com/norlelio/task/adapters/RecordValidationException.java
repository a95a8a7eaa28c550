package com.norlelio.task.adapters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.validation.ConstraintViolation;

import org.apache.commons.lang3.StringUtils;

/**
 * RecordValidationException is raised when a record breaks its Bean Validation constraints. It
 * holds one message per violation ("name: must not be blank").
 */
public class RecordValidationException extends AdapterException {

    private static final long serialVersionUID = 1L;

    private final String simpleMessage;
    private final List<String> violations;

    public RecordValidationException(String simpleMessage, List<String> violations) {
        // For example: "The Tree record is invalid: name: must not be blank, title: ...".
        super(simpleMessage + (violations.isEmpty() ? "" : ": " + StringUtils.join(violations, ", ")));
        this.simpleMessage = simpleMessage;
        // Copied, so later changes to the caller's list do not show here.
        this.violations = Collections.unmodifiableList(new ArrayList<>(violations));
    }

    /**
     * Builds the exception from the violations Bean Validation found in a record.
     */
    public static RecordValidationException of(String recordName, Collection<? extends ConstraintViolation<?>> constraintViolations) {
        List<String> violations = new ArrayList<>();
        for (ConstraintViolation<?> violation : constraintViolations) {
            String path = violation.getPropertyPath() == null ? "" : violation.getPropertyPath().toString();
            // A violation on the bean itself has an empty path, so its message stands alone.
            violations.add(path.isEmpty() ? violation.getMessage() : path + ": " + violation.getMessage());
        }
        // Sorted so that the message does not depend on the iteration order of the violation set.
        Collections.sort(violations);
        return new RecordValidationException("The " + recordName + " record is invalid", violations);
    }

    /**
     * The message without the list of violations.
     */
    public String getSimpleMessage() {
        return simpleMessage;
    }

    public List<String> getViolations() {
        return violations;
    }
}
