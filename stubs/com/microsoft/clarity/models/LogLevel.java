// Replaces com.microsoft.clarity.models.LogLevel (Microsoft Clarity, see Clarity.java).
package com.microsoft.clarity.models;

/**
 * Only None here.
 */
public enum LogLevel {
    None
}
