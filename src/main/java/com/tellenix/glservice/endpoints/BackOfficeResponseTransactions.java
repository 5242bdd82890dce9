/*
 * Contract for looking up, saving, creating or updating, and deleting back-office responses.
 * Lookup and create-or-update take their keys and data from a ResponseInfo.
 */
package com.tellenix.glservice.endpoints;

import com.tellenix.glservice.ResponseInfo;
import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponse;
import com.tellenix.lm.FlxException;

public abstract interface BackOfficeResponseTransactions
{
  public abstract GlsBackOfficeResponse findBackOfficeResponse(ResponseInfo responseInfo);
  
  public abstract GlsBackOfficeResponse save(GlsBackOfficeResponse response);
  
  /**
   * Creates a new record when response is null; otherwise updates the one passed in.
   */
  public abstract GlsBackOfficeResponse createOrUpdateBackOfficeResponse(GlsBackOfficeResponse response, ResponseInfo responseInfo)
    throws FlxException;
  
  public abstract void deleteBackOfficeResponse(GlsBackOfficeResponse response);
}
