/*
 * Unchecked exception for scheduler failures, built from a message, a cause, or both; callers need
 * not declare it.
 */
package com.dalrovia.droidcontrol.schedule.rules;

/**
 * Exception thrown within the EcoButler scheduler.
 */
public final class SchedulerException extends RuntimeException
{
    public SchedulerException(String detailMessage)
    {
        super(detailMessage);
    }

    public SchedulerException(Throwable throwable)
    {
        super(throwable);
    }

    public SchedulerException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }
}
