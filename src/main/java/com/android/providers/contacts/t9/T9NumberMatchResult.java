/*
 * Match result for items found only through their normalized data, and for the reserved list
 * entries: level 0, no detail, no display string. One recycled instance is kept; createInstance
 * takes it under the class lock or builds a new one.
 */
package com.android.providers.contacts.t9;

class T9NumberMatchResult extends T9MatchResult{
    
    private static T9NumberMatchResult sResult = null;

    private T9NumberMatchResult(T9Item item)
    {
        super(item);
    }

    @Override
    public int getMatchLevel()
    {
        return 0;
    }

    @Override
    public String getMatchDetail()
    {
        return null;
    }
    
    @Override
    public String getDisplayString()
    {
        return null;
    }
    
    @Override
    public void recycle()
    {
        synchronized(T9NumberMatchResult.class){
            setItem(null);
            sResult = this;
        }
    }

    public static T9NumberMatchResult createInstance(T9Item item)
    {
        T9NumberMatchResult res;
        synchronized(T9NumberMatchResult.class){
            res = sResult;
            sResult = null;
        }
        if(res == null){
            res = new T9NumberMatchResult(item);
        }else{
            res.setItem(item);
        }
        return res;
    }

}
