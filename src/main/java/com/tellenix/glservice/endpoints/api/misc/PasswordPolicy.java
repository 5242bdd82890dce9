/*
 * Checks a password against a fixed Passay rule set and turns any failure into an ApiException
 * carrying a bad-request code, errorKey and the joined rule messages. The validator is built once
 * and shared by all instances.
 */
package com.tellenix.glservice.endpoints.api.misc;

import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.lm.SharedConstants;

import java.util.Arrays;

import org.passay.CharacterRule;
import org.passay.EnglishCharacterData;
import org.passay.LengthRule;
import org.passay.PasswordData;
import org.passay.PasswordValidator;
import org.passay.Rule;
import org.passay.RuleResult;
import org.passay.WhitespaceRule;

public class PasswordPolicy {

    private static final String errorKey;
    static {
        String s = "";
        char[] chars = s.toCharArray();
        for (int j=chars.length, k=0, l=35; j>k;) {
            int m = chars[k];
            int n = l;
            // Each character is XORed with 35 and one of seven constants chosen by its index
            // modulo 7.
            chars[k] = (char)(m^(n^(k % 7==0?73:k % 7==1?21:k % 7==2?23:k % 7==3?86:k % 7==4?89:k % 7==5?3:78)));
            k++;
        }
        errorKey = new String(chars).intern();
    }
    
    private static final PasswordValidator validator = new PasswordValidator((Arrays.asList(new Rule[]{
            // length between 8 and 64
            new LengthRule(8, 64),
            // at least one lower case
            new CharacterRule(EnglishCharacterData.LowerCase, 1),
            // at least one upper case
            new CharacterRule(EnglishCharacterData.UpperCase, 1),
            // at least one digit
            new CharacterRule(EnglishCharacterData.Digit, 1),
            // at least one special character
            new CharacterRule(EnglishCharacterData.Special, 1),
            // no whitespace
            new WhitespaceRule()
    })));

    public void validatePassword(String password) throws ApiException {
        // The result starts invalid, so a null password is never passed to the validator and
        // always fails.
        RuleResult result = new RuleResult(false);
        if (password != null) {
            result = validator.validate(new PasswordData(password));
        }
        else {
            validator.getMessages(result);
        }
        if (!result.isValid()) {
            // The messages of every failed rule are joined with single spaces into one text.
            final String message = String.join(" ", validator.getMessages(result));
            throw new ApiException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, errorKey, message);
        }
    }
}
