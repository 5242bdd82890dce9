/*
 * Serves the servlet error path (server.error.path, else error.path, else /error) as a JSON
 * endpoint. It turns the status the base error controller finds for the request into an
 * FlxException wrapped in RestApiExceptionWrapper. A 404 gets an exception built from the failed
 * request's method and three texts from errorMessages, but only while the shared flag on
 * RestApiAuthorizeCommon$Token is off. Any other status, or a 404 with the flag on, gets an
 * exception carrying only the status text.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.api.json.RestApiExceptionWrapper;
import com.tellenix.lm.FlxException;

import io.swagger.v3.oas.annotations.Hidden;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.web.servlet.error.AbstractErrorController;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/** Implements an alternate error controller returning JSON error responses.
 */
@Controller
@RequestMapping("${server.error.path:${error.path:/error}}")
public class ExceptionAdviceController extends AbstractErrorController
{
	/**
	 * Three message texts filled once at class load and only read afterwards.
	 */
	private static final String[] errorMessages;
	static {
		String[] result = new String[3];
		int i = 0;
		String s = "";
		int total = s.length();
		char token = '\t';
		int pos = -1;
		
		// An empty source fills every slot with the empty string. Otherwise each segment's length
		// comes from the char just before it, starting from token's initial value, and its chars
		// are XORed with step combined with a mask that repeats every seven positions.
		if (s.isEmpty()) java.util.Arrays.fill(result, ""); else
		decode:
		for (;;) {
			pos ++;
			char[] arr = s.substring(pos, pos + token).toCharArray();
			final int n = arr.length;
			
			for (int j = 0, step = 47; ; ++j) {
				if (n <= j) {
					String value = new String(arr).intern();
					result[i++] = value;
					pos += token;
					if (pos < total) {
						token = s.charAt(pos);
						break;
					}
					break decode;
				}
				
				int charAt = j % 7;
				
				arr[j] = (char)(
						arr[j] ^
						(step ^
						(
							charAt == 0 ? 
								100
								: charAt == 1 ? 
										124
										: charAt == 2 ? 
												6
												: charAt == 3 ?
														1
														: charAt == 4 ?
																93
																: charAt == 5 ? 
																		121
																		:
																		27
						))
					);
			}
		}
		errorMessages = result;
	}
	
	/** Construct with specified ErrorAttributes. */
	public ExceptionAdviceController(ErrorAttributes err)
	{
		super(err);
	}

	@Hidden
	@RequestMapping(produces = {MediaType.APPLICATION_JSON_VALUE})
	public @ResponseBody ResponseEntity<Object> errorResponse(HttpServletRequest request) 
	{	
		FlxException exception;
		// getStatus reads the status the container recorded on the error request.
		HttpStatus stat = getStatus(request);
		boolean flag = RestApiAuthorizeCommon$Token.isFlag();
		// The do/while(false) lets a non-404 status break straight to the generic response below.
		do {
			if (!(stat == HttpStatus.NOT_FOUND))
				break;
			final String[] messages = errorMessages;
			
			// messages[2] goes first and messages[0] last, with the failed request's method
			// second.
			exception = new FlxException(messages[2], request.getMethod(), messages[1], messages[0]);
			if (!flag)
				//deliver
				return new ResponseEntity<>(new RestApiExceptionWrapper(exception), stat);
		} while (false);

		exception = new FlxException(stat.toString());
		return new ResponseEntity<>(new RestApiExceptionWrapper(exception), stat);
	}
}
