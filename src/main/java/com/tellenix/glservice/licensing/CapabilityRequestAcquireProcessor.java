package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.licensing.interfaces.CapabilityRequestProcessor;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.ServedFeature;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class CapabilityRequestAcquireProcessor implements CapabilityRequestProcessor {
   private static final boolean verbose = false;
   private static final FormatLogger logger = FormatLogger.getLogger(CapabilityRequestAcquireProcessor.class);
   private GlsRequest requestBean;
   private TransactionService transactionBean;

   @Autowired
   public void setRequestBean(GlsRequest requestBean) {
      this.requestBean = requestBean;
   }

   @Autowired
   public void setTransactionBean(TransactionService transactionBean) {
      this.transactionBean = transactionBean;
   }

   @Override
   public void dispatch(LicensingOutcome outcome) throws FlxException {
      try {
         List<ServedFeature> features = this.transactionBean.performTransaction(outcome);
         if (!features.isEmpty()) {
            features.forEach((feature) -> {
               this.requestBean.getCapabilityResponse().addServedFeature(feature);
            });
         }

      } catch (FlxException ex) {
         throw passThrough(ex);
      }
   }

   private static FlxException passThrough(FlxException what) {
      return what;
   }
}
