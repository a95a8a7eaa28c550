package com.norlelio.task.models.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated String must be one of the listed values. A null value is
 * valid; combine with {@code @NotNull} when a value is required.
 */
@Documented
@Constraint(validatedBy = AllowedValuesValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AllowedValues {

    // {value} is replaced by the listed values when the message is built.
    String message() default "must be one of {value}";

    // Bean Validation requires message, groups and payload on every constraint annotation.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * @return the allowed values.
     */
    String[] value();
}
