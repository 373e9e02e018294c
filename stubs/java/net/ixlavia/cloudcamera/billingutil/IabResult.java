/*
 * Stand-in for the Google Play In-app Billing v3 helper's result, not Google Play billing:
 * a billing response code, 0 meaning success.
 */
package net.ixlavia.cloudcamera.billingutil;

public class IabResult
{
    int response;

    public IabResult(int response)
    {
        this.response = response;
    }

    public int getResponse()
    {
        return response;
    }

    public boolean isSuccess()
    {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }
}
