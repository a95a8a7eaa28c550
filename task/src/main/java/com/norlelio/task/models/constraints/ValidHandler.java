package com.norlelio.task.models.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated TaskHandler must have a definition id of the form
 * {@code <name>_v<version>} and, when it has a definition XML, the id of that
 * XML's {@code taskDefinition} element must be the same definition id.
 */
@Documented
@Constraint(validatedBy = ValidHandlerValidator.class)
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidHandler {

    /**
     * The validator replaces this message with a specific one attached to definitionId.
     */
    String message() default "is not a valid handler";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
