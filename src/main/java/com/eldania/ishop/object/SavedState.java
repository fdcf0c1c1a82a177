/*
 * Mutable paging state for a list: the current page number, flags for refreshing, loading,
 * finished, failed and empty data, whether a user is logged in, and a timestamp string. The login
 * flag is set at construction from the app's current login user and keeps that value until
 * setHaveLogin changes it. All other fields start at Java defaults: 0, false and null.
 */
package com.eldania.ishop.object;

import com.eldania.ishop.App;

public class SavedState
{
    private int mLoadPage;

    private boolean isRefresh;
    private boolean isLoading;
    private boolean dataFinish;
    private boolean DataFaile;
    private boolean dataEmpty;
    private boolean haveLogin;

    private String timestamp;

    public SavedState()
    {
        // App.getInstance() must already return an instance when this object is constructed.
        this.haveLogin=App.getInstance().getLoginUser()!=null;
    }

    public int getLoadPage()
    {
        return mLoadPage;
    }

    public void setLoadPage(int loadpage)
    {
        this.mLoadPage=loadpage;
    }

    public boolean isHaveLogin()
    {
        return haveLogin;
    }

    public void setHaveLogin(boolean havelogin)
    {
        this.haveLogin=havelogin;
    }

    public boolean isDataEmpty()
    {
        return dataEmpty;
    }

    public void setDataEmpty(boolean dataempty)
    {
        this.dataEmpty=dataempty;
    }

    public boolean isDataFaile()
    {
        return DataFaile;
    }

    public void setDataFaile(boolean datafaile)
    {
        this.DataFaile=datafaile;
    }

    public boolean isRefresh()
    {
        return isRefresh;
    }

    public void setRefresh(boolean refresh)
    {
        isRefresh=refresh;
    }

    public boolean isLoading()
    {
        return isLoading;
    }

    public void setLoading(boolean loading)
    {
        isLoading=loading;
    }

    public boolean isDataFinish()
    {
        return dataFinish;
    }

    public void setDataFinish(boolean dataFinish)
    {
        this.dataFinish=dataFinish;
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(String timestamp)
    {
        this.timestamp=timestamp;
    }
}
