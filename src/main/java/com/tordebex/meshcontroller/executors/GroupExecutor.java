/*
 * Assigns group IDs to the models of mesh devices, working through a queue of Arguments one item
 * at a time. For each item it first asks the device how many group slots each model has, unless
 * limits were supplied. It then writes the group IDs into those slots model by model, and each
 * write waits for its acknowledgement event before the next one starts. Limits are reported
 * through modelLimit and the outcome of each item through onResult. onOver follows once the queue
 * is empty or the connection drops. The index fields are shared by the query and write phases and
 * are reset for every item.
 */
package com.tordebex.meshcontroller.executors;

import android.support.annotation.NonNull;

import com.calterex.mesh.GroupModelApi;
import com.tordebex.meshcontroller.MeshController;
import com.tordebex.meshcontroller.events.MeshEvent;
import com.tordebex.meshcontroller.interfaces.IMeshObserver;
import com.tordebex.meshcontroller.utils.Log;

import java.util.Arrays;
import java.util.Objects;
import java.util.Queue;

import rx.Subscription;

public class GroupExecutor extends QueueExecutor<GroupExecutor.Arguments> implements IMeshObserver<MeshEvent> {

    private static final Log log = new Log("GroupExecutor", true);

    /**
     * Index of the model being worked on. During the limit query it is one past the model just
     * queried, because getCurrentModelNosLimit post-increments it.
     */
    private int currentModelNosIndex = 0;
    /**
     * Next group ID to write. It restarts at 0 for each model, so every model receives the list
     * from its start.
     */
    private int currentGroupIdsIndex = 0;
    private int currentModelNosLen = 0;
    private int currentGroupIdsLen = 0;

    /**
     * Slot index within the current model for the next write. It is compared with that model's
     * limit to detect a full model.
     */
    private int setGroupIdIndex = 0;

    /**
     * Slot counts per model, either supplied or filled in by the query replies. A count of 0 makes
     * the write phase skip that model.
     */
    private int[] currentLimits;
    private GroupingCallback callback;
    private Subscription subscription;

    public GroupExecutor(Queue<Arguments> eQueue, MeshController controller, GroupingCallback callback) {
        super(eQueue);
        this.callback = Objects.requireNonNull(callback, "回调不能为空");
        this.subscription = controller.subscribeMeshEvents(this);
    }

    /**
     * Starts with the first queued item; an empty queue ends the run at once.
     */
    public void start(){
        startNext();
    }

    @Override
    protected void doNext(@NonNull Arguments arguments) {
        resetCurrent();

        currentModelNosLen = arguments.modelNos.length;
        currentGroupIdsLen = arguments.groupIds.length;

        // An item with no models or no group IDs fails immediately, and the next item starts.
        if(currentModelNosLen == 0 || currentGroupIdsLen == 0 ){
            notifyLimit(arguments, false);
            notifyResult(arguments, false);
            startNext();
        }else {
            if(arguments.groupLimits == null){
                currentLimits = new int[currentModelNosLen];
                // Stored back into the arguments so callbacks can read the measured limits through
                // getGroupLimits.
                arguments.groupLimits = currentLimits;
                getCurrentModelNosLimit();
            }else {
                currentLimits = arguments.groupLimits;
                notifyLimit( arguments, false);
                setCurrentGroupIds( false);
            }
        }
    }

    /**
     * True only when both arrays are non-null, equal in length and non-empty, and every limit is
     * positive. For example, models [1,2] with limits [4,0] fail.
     */
    public static boolean checkGroupLimit(int[] groupNos, int[] groupLimits){

        boolean check = groupNos != null && groupLimits != null && groupNos.length == groupLimits.length;
        if(check){
            check = groupLimits.length != 0;
            if(check){
                for(int limit:groupLimits){
                    if(limit <= 0){
                        check = false;
                        break;
                    }
                }
            }
        }
        return check;
    }

    private void resetCurrent(){
        currentModelNosIndex = 0;
        currentGroupIdsIndex = 0;
        currentModelNosLen = 0;
        currentGroupIdsLen = 0;

        setGroupIdIndex = 0;
    }


    private void getCurrentModelNosLimit(){
        // Asks for the slot count of the model at the current index and advances the index. The
        // reply arrives as EVENT_GROUP_NUM_GROUPIDS.
        GroupModelApi.getNumModelGroupIds(current.deviceId, current.modelNos[currentModelNosIndex++]);
    }

    /**
     * Writes the next group ID into the next slot, moving to the next model first if asked and
     * skipping models whose limit is 0. Running past either array ends the item with success, or
     * with failure when every model was skipped on the first call, so nothing was written.
     */
    private void setCurrentGroupIds(boolean changeModelNos){
        int modelNoIndex = changeModelNos?++currentModelNosIndex:currentModelNosIndex;
        while(modelNoIndex < current.modelNos.length && currentLimits[modelNoIndex] == 0){
            modelNoIndex = ++currentModelNosIndex;
        }
        int groupIdIndex = currentGroupIdsIndex++;
        if(modelNoIndex >= current.modelNos.length || groupIdIndex >= current.groupIds.length){
            // Only a call after an acknowledged write changes the model; a first call gets here
            // only when it skipped every model.
            notifyResult(current, changeModelNos);
            startNext();
            return;
        }

        // Each write passes the item's instance. The acknowledgement arrives as
        // EVENT_GROUP_MODEL_GROUPID, and handling continues in doNextSetGroup.
        GroupModelApi.setModelGroupId(current.deviceId, current.modelNos[modelNoIndex], setGroupIdIndex++, current.instance, current.groupIds[groupIdIndex]);
    }

    private void notifyLimit(Arguments args, boolean result){
        try {
            callback.modelLimit(args, result);
        } catch (Exception e) {
            log.e(e, "notifyLimit(): current"+current +"\nargs = [" + args + "], success = [" + result + "]");
        }
    }

    private void notifyResult(Arguments args, boolean result){
        try {
            callback.onResult(args, result);
        } catch (Exception e) {
            log.e(e, "notifyResult(): current"+current +"\nargs = [" + args + "], success = [" + result + "]");
        }
    }

    @Override
    protected void doOver() {
        if(!subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }
        callback.onOver();
    }

    @Override
    public void onMeshEvent(MeshEvent event) {
        if(!isOver) {
            switch (event.getType()) {
                case EVENT_LE_DISCONNECTED:
                    // Any disconnect ends the whole run without reporting a result for the item in
                    // progress.
                    over();
                    break;
                case EVENT_GROUP_NUM_GROUPIDS:
                    // Minus one because the query already advanced the index past the model it
                    // asked about.
                    currentLimits[currentModelNosIndex - 1] = event.getNumIds();
                    doNextQueryGroup();
                    break;
                case EVENT_GROUP_MODEL_GROUPID:
                    doNextSetGroup();
                    break;
                case EVENT_TIMEOUT:
                    switch (event.getExpectedMsg()) {
                        // The limit query timed out. Setting starts from the first model anyway,
                        // and models that never answered keep a limit of 0, so they are skipped.
                        // If none answered, the item fails.
                        case 204:
                            callback.modelLimit(current, false);
                            currentModelNosIndex = 0;
                            setCurrentGroupIds(false);
                            break;
                        // A write timed out, so the item fails and the next one starts.
                        case 205:
                            callback.onResult(current, false);
                            startNext();
                            break;
                    }
                    break;
            }
        }
    }


    private void doNextQueryGroup(){
        // All models have answered, so the limits are reported, the index rewinds to the first
        // model and writing begins.
        if(currentModelNosIndex >= currentModelNosLen){
            notifyLimit(current, true);
            currentModelNosIndex = 0;
            setCurrentGroupIds(false);
        }else {
            getCurrentModelNosLimit();
        }
    }

    private void doNextSetGroup(){

        // Example with group IDs [10,20], limits [3,1] and resetOther set. Model 0 gets 10 in slot
        // 0 and 20 in slot 1. The IDs then run out with slot 2 free, so slot 2 is cleared.
        // Reaching the limit of 3 rewinds the indexes, and model 1 gets 10 in slot 0. That fills
        // its limit, so the item ends with success.
        boolean modelReachLimit = setGroupIdIndex >= currentLimits[currentModelNosIndex];
        boolean modelNoDataOver = currentGroupIdsIndex >= currentGroupIdsLen;

        // With resetOther, slots left after the group IDs run out are cleared one per
        // acknowledgement by writing instance 0 and group 0.
        if(current.resetOther && modelNoDataOver && !modelReachLimit) {
            GroupModelApi.setModelGroupId(current.deviceId, current.modelNos[currentModelNosIndex], setGroupIdIndex++, 0, 0);
        }else if((modelReachLimit || modelNoDataOver)){
            setGroupIdIndex = 0;
            currentGroupIdsIndex = 0;
            setCurrentGroupIds(true);
        }else {
            setCurrentGroupIds(false);
        }

    }

    /**
     * One grouping job for a device. The executor reads the fields directly, and the getters hand
     * out copies of the arrays.
     */
    public static class Arguments{
        protected int deviceId;
        protected int[] modelNos;
        protected int instance;
        protected int[] groupIds;
        protected boolean resetOther;
        protected int[] groupLimits;

        public Arguments(int deviceId, int[] modelNos, int[] groupIds) {

            this(deviceId, modelNos, groupIds, 0, false, null);
        }

        public Arguments(int deviceId, int[] modelNos, int[] groupIds, int instance) {

            this(deviceId, modelNos, groupIds, instance, false, null);
        }


        public Arguments(int deviceId, int[] modelNos, int[] groupIds, int instance, boolean resetOther) {

            this(deviceId, modelNos, groupIds, instance, resetOther, null);
        }


        public Arguments(int deviceId, int[] modelNos, int[] groupIds, int instance, boolean resetOther, int[] groupLimits) {
            this.deviceId = deviceId;
            this.modelNos = modelNos;
            this.instance = instance;
            this.groupIds = groupIds;
            this.resetOther = resetOther;
            this.groupLimits = groupLimits;
            // Supplied limits must pass checkGroupLimit, so they match the models one to one and
            // are all positive. Null limits mean they are queried from the device.
            if(groupLimits != null && !checkGroupLimit(modelNos, groupLimits)){
                throw new IllegalArgumentException("模组数 是否能和 分组上限 不能对应，请检查");
            }
        }

        public int getDeviceId() {
            return deviceId;
        }

        public int[] getModelNos() {
            return Arrays.copyOf(modelNos, modelNos.length);
        }

        public int getInstance() {
            return instance;
        }

        public int[] getGroupIds() {
            return Arrays.copyOf(groupIds, groupIds.length);
        }

        public boolean isResetOther() {
            return resetOther;
        }

        /**
         * Null while no limits were given or read.
         */
        public int[] getGroupLimits() {
            return groupLimits == null ? null : Arrays.copyOf(groupLimits, groupLimits.length);
        }

        @Override
        public String toString() {
            return "Arguments{" +
                    "deviceId=" + deviceId +
                    ", modelNos=" + Arrays.toString(modelNos) +
                    ", instance=" + instance +
                    ", groupIds=" + Arrays.toString(groupIds) +
                    ", resetOther=" + resetOther +
                    ", groupLimits=" + Arrays.toString(groupLimits) +
                    '}';
        }
    }

    /**
     * modelLimit gets success true only after every limit was read. It gets false when limits were
     * supplied, the item was empty or the query timed out. onResult gets false for an empty item,
     * a write timeout or an item where every model was skipped.
     */
    public interface GroupingCallback{
        void modelLimit(Arguments args, boolean success);
        void onResult(Arguments args, boolean success);
        void onOver();
    }
}
