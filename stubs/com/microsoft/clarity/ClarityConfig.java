// Replaces com.microsoft.clarity.ClarityConfig (Microsoft Clarity, see Clarity.java): the project
// id and log level handed to the stand-in.
package com.microsoft.clarity;

import com.microsoft.clarity.models.LogLevel;

public class ClarityConfig {
    private final String projectId;
    private LogLevel logLevel;

    public ClarityConfig(String projectId) {
        this.projectId = projectId;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
