/*
 * Spring bean that finds, saves, creates or updates, and deletes back-office responses by
 * delegating to BackOfficeResponseDbService, with ResponseInfo carrying the instance, host id and
 * capability data. findBackOfficeResponse stores its result on the ResponseInfo, so that result
 * can be passed straight to createOrUpdateBackOfficeResponse, which fills it in or builds a new
 * record before saving. Only save and createOrUpdateBackOfficeResponse are annotated with
 * @LicensingTransaction.
 */
package com.tellenix.glservice.endpoints;

import com.tellenix.glservice.ResponseInfo;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.exceptions.OptimisticLockRetryException;
import com.tellenix.glservice.interfaces.dbservice.BackOfficeResponseDbService;
import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponse;
import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponseBuilderBean;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;

import org.springframework.beans.factory.annotation.Autowired;

public class BackOfficeResponseTransactionsBean
  implements BackOfficeResponseTransactions
{
  /**
   * Created in the static initializer after the message table and used for trace output with
   * templates from messages.
   */
  protected static final FormatLogger logger;
  
  @Autowired
  private BackOfficeResponseDbService frontDbService;
  @Autowired
  private GlsBackOfficeResponseBuilderBean boBuilder;
  
  @Override
  public GlsBackOfficeResponse findBackOfficeResponse(ResponseInfo ri)
  {
    // Records the lookup result on ri, so later steps can read it from there without another
    // query.
    GlsBackOfficeResponse response = this.frontDbService.findBackOfficeResponse(ri.getInstance(), ri.getHostid());
    ri.setBackOfficeResponse(response);
    return response;
  }
  
  @Override
  @LicensingTransaction
  public GlsBackOfficeResponse save(GlsBackOfficeResponse bo)
  {
    return this.frontDbService.saveBackOfficeResponse(bo);
  }
  
  @Override
  @LicensingTransaction
  public GlsBackOfficeResponse createOrUpdateBackOfficeResponse(GlsBackOfficeResponse bo, ResponseInfo ri)
    throws FlxException
  {
    String strings = RequestHandlerBase.getCurrentContext();
    // With no existing record, builds one keyed by the host id and bound to the request's server
    // instance.
    if (bo == null)
    {
      logger.fmtTrace(messages[1], new Object[] { ri.getInstance(), ri.getHostid() });
      bo = this.boBuilder.create(ri.getHostid()).setServerInstance(ri.getInstance()).build();
    }
    
    // Precondition: ri must hold both a back-office capability response and a capability request,
    // since both are dereferenced here. These three fields are overwritten on new and existing
    // records alike.
    bo.setConfirmationNeeded(ri.getBackOfficeCapabilityResponse().isConfirmationRequestNeeded());
    bo.setUpdateTime(ri.getCapabilityRequest().getLastUpdateTime());
    bo.setResponse(ri.getBackOfficeCapabilityResponse().getBytes());
    // Returns the object that the service hands back from saving, not bo itself.
    GlsBackOfficeResponse saved = this.frontDbService.saveBackOfficeResponse(bo);
    if (strings == null)
    {
      QueryParamFilter.setBasePath("");
    }
    return saved;
  }
  
  @Override
  public void deleteBackOfficeResponse(GlsBackOfficeResponse bo)
  {
    // An optimistic-lock conflict during delete is logged at trace level and not rethrown, so the
    // call returns normally in that case too.
    try
    {
      this.frontDbService.deleteBackOfficeResponse(bo);
    }
    catch (OptimisticLockRetryException e)
    {
      logger.fmtTrace(messages[0], new Object[] { bo });
    }
  }
  
  /**
   * Trace format templates: index 1 is used when a record is created, index 0 on a delete
   * conflict.
   */
  private static final String[] messages;
  
  public BackOfficeResponseTransactionsBean() {}
  
  // Decodes the class's string table, then creates the logger.
  static {
    // Two slots, one for each trace template.
    String[] decoded = new String[2];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char chunkLength = '\'';
    int pos = -1;
    if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); messages = decoded; logger = FormatLogger.getLogger(BackOfficeResponseTransactionsBean.class); } else
    while (true)
    {
      pos++;
      // The first chunk length is the starting chunkLength; each later length is the character
      // that follows the previous chunk.
      char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      int key = 34;
      for (int j = 0; j < chars.length; j++)
      {
        int mask;
        switch (j % 7)
        {
          case 0:
            mask = 92;
            break;
          case 1:
            mask = 47;
            break;
          case 2:
            mask = 33;
            break;
          case 3:
            mask = 1;
            break;
          case 4:
            mask = 71;
            break;
          case 5:
            mask = 115;
            break;
          default:
            mask = 93;
            break;
        }
        // XORs each character with 34 ^ mask, where mask cycles through seven values by j % 7.
        chars[j] = (char)(chars[j] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      if ((pos += chunkLength) < encodedLength)
      {
        chunkLength = encoded.charAt(pos);
        continue;
      }
      messages = decoded;
      logger = FormatLogger.getLogger(BackOfficeResponseTransactionsBean.class);
      break;
    }
  }
}
