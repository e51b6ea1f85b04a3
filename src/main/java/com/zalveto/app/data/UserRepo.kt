/*
 * Connects the Room UserDao for local users with the remote signup endpoint. The local methods
 * pass straight through to the DAO. doRegistration posts the user's fields plus the password as
 * JSON to BASE_URL + "register/signup" and maps the outcome to a Result. responseCode 1 gives
 * Success, 2 gives RuleViolation and any other code gives Failed. A failed request gives Failed
 * with {"result":"failed"}, and any thrown error gives Error.
 */
package com.zalveto.app.data

import android.util.Log
import com.androidnetworking.AndroidNetworking
import com.zalveto.app.data.domain.User
import com.zalveto.app.data.vo.Result
import com.zalveto.app.db.UserDao
import com.zalveto.app.util.AppConstants
import org.json.JSONObject
import java.io.IOException

class UserRepo(private val userDao: UserDao) {
    val TAG : String = "UserRepo"

    suspend fun insert(user: User) {
        userDao.insertAll(user)
    }
    suspend fun findByEmail(email:String) :User?{
        return userDao.findByEmail(email)
    }

    suspend fun getActiveUser():User?{
        return userDao.getActiveUser()
    }
    suspend fun doRegistration(user: User,password: String): Result<JSONObject> {
        try {
            var jsonObject: JSONObject = JSONObject()
            jsonObject.put("firstName", user.firstName);
            jsonObject.put("lastName", user.lastName);
            jsonObject.put("email", user.email);
            jsonObject.put("phone", user.phone);
            jsonObject.put("password", password);

            Log.d(TAG, AppConstants.BASE_URL+"register/signup")
            // executeForJSONObject is synchronous and blocks the calling thread until the server
            // answers; the suspend modifier alone does not move this work off that thread.
            var response = AndroidNetworking.post(AppConstants.BASE_URL+"register/signup")
                .addJSONObjectBody(jsonObject)
                .build()
                .executeForJSONObject()

            if (response.isSuccess) {
                var responseString = response.result.toString();
                Log.d(TAG, responseString)
                // The result is serialized and parsed again into a new JSONObject before the
                // responseCode is read.
                val responseObject = JSONObject(responseString)

                // getInt throws if "responseCode" is missing or not numeric, and that exception
                // lands in the catch block, so it becomes Result.Error rather than Failed.
                if(1==responseObject.getInt("responseCode")){
                    return Result.Success(responseObject)
                }else if(2==responseObject.getInt("responseCode")){
                    return Result.RuleViolation(responseObject)
                }else{
                    return Result.Failed(responseObject)
                }


            } else {
                // handle error
                Log.d(TAG,"response is "+ response.toString())
                Log.d(TAG, "Code "+response.error.errorCode+ " Body " +response.error.errorBody+" Details "+response.error.errorDetail)
                return Result.Failed(JSONObject().put("result", "failed"))
            }
        } catch(e: Throwable) {
            Log.d(TAG,"Got Exception")
            return Result.Error(IOException("Error in registration", e))
        }

    }



}
