/*
 * Concrete unmute countdown that, once the tracker's countdown runs out, clears the owning
 * tracker's send history and mute flag, then notifies its observer.
 */
package app.chat.mute;

class AutoUnmuteCountdown extends MuteTracker.UnmuteCountdown
{
    AutoUnmuteCountdown(MuteTracker tracker)
    {
        tracker.super();
    }

    @Override
    protected void onCountdownFinished()
    {
        System.out.println("["+getOwner().getGroupId()+"]【禁言自动解禁程序运行中】已经解禁了（交给界面处理之！）....");

        getOwner().setLastSendTime(0);
        getOwner().setAccumulateCount(0);
        getOwner().setProhibited(false);

        getOwner().notifyUnmutedFromTask();
    }
}
