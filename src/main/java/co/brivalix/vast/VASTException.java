/*
 * Wraps an SDK exception with a numeric VAST error code, which FormatVASTErrorURL fills into VAST
 * error tracking URLs.
 */
package co.brivalix.vast;

import co.brivalix.errorhandling.SDKException;

import java.io.OutputStream;

public class VASTException extends SDKException{

	private static final long serialVersionUID = -6590962601293738059L;

	/** Placeholder for error code in VAST Error URLs*/
	private static final String ERROR_CODE_PLACEHOLDER = "[ERRORCODE]";

     /**
      * Stays -1 when the two-argument constructor is used.
      */
     public int errorCode = -1;

     public VASTException(String message, Throwable t)
	    {
	        super(message, t);
	    }

     public VASTException(String message, Throwable t, int _errorCode)
	    {
	        super(message, t);
            errorCode = _errorCode;
	    }


  /**
   * Replaces every [ERRORCODE] in the URL with the code, so with code 303 "e?c=[ERRORCODE]"
   * becomes "e?c=303". An unset code is first stored as 900, so later calls on this instance also
   * report 900.
   */
  public String FormatVASTErrorURL(String errorURL){
    if (errorCode == -1){
      //use 900 when no error code was set
      errorCode = 900;
    }
    return errorURL.replace(ERROR_CODE_PLACEHOLDER, Integer.toString(errorCode));
  }


  @Override
  public void WriteToLogfile(OutputStream stream){
        super.WriteToLogfile(stream);
    }
}
