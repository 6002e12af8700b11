/*
 * Process-wide holder for a single OutsideRwdListener. The listener is kept exactly as set and
 * stays null until setOutsideRwdListener is called.
 */
package com.alritra.gamesdk.pay;

public class OutsideRwdManager {
    private static volatile OutsideRwdManager mIns;
    private OutsideRwdListener mListener;

    /**
     * Double-checked lazy creation. The volatile mIns lets other threads see the finished instance
     * once it has been assigned.
     */
    public static OutsideRwdManager getIns(){
        if(mIns==null){
            synchronized (OutsideRwdManager.class){
                if(mIns==null){
                    mIns=new OutsideRwdManager();
                }
                return mIns;
            }
        }
        return mIns;
    }

    private OutsideRwdManager(){}

    public void setOutsideRwdListener(OutsideRwdListener listener){
        this.mListener=listener;
    }

    public OutsideRwdListener getListener(){
        return mListener;
    }

}
