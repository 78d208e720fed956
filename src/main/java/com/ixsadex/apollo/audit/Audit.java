package com.ixsadex.apollo.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells AuditApplicationEventListener whether a resource method is audited, and with which
 * entities. A method without it is audited with both entities.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit {
    boolean enabled() default true;

    boolean inputEntity() default true;

    boolean outputEntity() default true;
}
