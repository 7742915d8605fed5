// Stand-in for the Auth API's IAuthService interface; type only.
package com.google.android.gms.internal;

public interface IAuthService {}
