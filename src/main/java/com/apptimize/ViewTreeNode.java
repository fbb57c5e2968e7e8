/*
 * Mirrors one Android view as a node in a tree, tracking which config values apply to it and
 * writing bound property values onto the view. Each node holds its view weakly. It asks its parent
 * binding's result to look up a NodeSet for this node's renderer and stores that set as
 * currentResult. It then makes its children recompute, emits record ids, and posts a task that
 * applies bound values to the view. onCreate rebuilds the children from the view group and
 * refreshes the old children against the new set of nodes, while buildJson serializes geometry,
 * style, renderers and values recursively.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTreeNode implements ViewNode {
   /**
    * Weak, so the node does not keep a removed view alive; methods check for null and return an
    * empty result or do nothing once the view is gone.
    */
   private final WeakReference<View> viewRef;
   /**
    * Parent binding whose result is looked up for this node and whose renderer list is the prefix
    * of this node's; attachChild replaces it unless the node is frozen.
    */
   private MirroredNode ownerBinding;
   /**
    * Set by onDetach; after that attachChild keeps the old parent and index, and refreshIfChanged
    * skips this node unless forced.
    */
   private boolean frozen;
   /**
    * Position of the view within its parent group, used in the renderer identity and in the
    * analytics message.
    */
   private Integer index;
   private final ViewTreeManager manager;
   /**
    * Strings decoded once in the static block and read by index throughout the class.
    */
   private static final String[] labels;
   final PropertyRegistry resolver;
   private final ActivityDispatcher scheduler;
   private final EventHub eventSink;
   /**
    * Result of the latest lookup; it starts empty and only applyResult replaces it.
    */
   NodeSet currentResult;
   private Integer lastId;
   /**
    * Property-change records from currentResult, which onResume and onPause scan for records with
    * particular names.
    */
   private List<BaseRecord> properties;
   /**
    * Values keyed by binding factory; applyBindings writes them onto the view, buildJson reports
    * them, and computeResult passes them into each BindingContext.
    */
   Map<BindingFactory<?, ?, ?>, Object> boundValues;
   private List<ViewNode> children;
   /**
    * True while applyBindings writes to the view, so bindMethod ignores callbacks triggered by
    * those writes.
    */
   boolean updating;
   /**
    * Factories whose bindMethod call is still running; this blocks a nested call for the same
    * factory.
    */
   private Set<BindingFactory<?, ?, ?>> pendingBindings;
   static final String TAG;
   static {
      String[] info = new String[26];
      String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", ""
      };
      // each entry is decoded with a repeating five-value XOR key
      for (int i = 0; i < info.length; i++) {
         char[] cipher = encoded[i].toCharArray();
         int offset = 0;
         while (offset < cipher.length) {
            byte value;
            switch (offset % 5) {
               case 0:
                  value = 70;
                  break;
               case 1:
                  value = 38;
                  break;
               case 2:
                  value = 2;
                  break;
               case 3:
                  value = 19;
                  break;
               default:
                  value = 75;
            }

            cipher[offset] = (char)(cipher[offset] ^ value);
            offset++;
         }
         info[i] = (new String(cipher)).intern();
      }
      labels = info;
      // The simple class name is the tag for this class's log calls.
      TAG = ViewTreeNode.class.getSimpleName();
   }

   /**
    * The registry, dispatcher and event hub are read from the manager once; with no children and
    * an empty result, nothing is applied until onStart or onStop runs.
    */
   public ViewTreeNode(View view, MirroredNode ownerBinding, Integer index, ViewTreeManager manager) {
      boolean hotPath = ViewTreeManager.enableHotPath;
      this.frozen = false;
      this.lastId = null;
      this.properties = new ArrayList();
      this.updating = false;
      this.pendingBindings = new HashSet();
      this.viewRef = new WeakReference(view);
      this.ownerBinding = ownerBinding;
      this.index = index;
      this.boundValues = new HashMap();
      this.manager = manager;
      this.resolver = manager.getPropertyRegistry();
      this.scheduler = manager.getActivityDispatcher();
      this.eventSink = manager.getEventHub();
      this.children = new ArrayList();
      this.currentResult = NodeSet.create();
      if(hotPath) {
         Describable.enabled = !Describable.enabled;
      }

   }

   @Override
   public void onStart() {
      // Applies this node's own result first, which notifies the existing children; only then is
      // the child list replaced by a fresh scan of the view group.
      this.onStop();
      this.children = this.collectChildren();
   }

   @Override
   public void attachChild(MirroredNode binding, Integer childIndex) {
      // A frozen node keeps its old parent and index but still recomputes its result below.
      if(!this.frozen) {
         this.ownerBinding = binding;
         this.index = childIndex;
      }

      this.onStop();
   }

   @Override
   public void onDetach() {
      this.frozen = true;
   }

   /**
    * Builds this view's renderer and a BindingContext over the registry, the view and the bound
    * values, then asks the parent's NodeSet to look them up; a collected view yields an empty set.
    */
   private NodeSet computeResult() {
      View view = this.viewRef.get();
      if(view == null) {
         return NodeSet.create();
      } else {
         VariantAttributes renderer = this.createRenderer(view);
         BindingContext context = new BindingContext(this.resolver, view, this.boundValues);
         return this.ownerBinding.getResult().lookup(renderer, context);
      }
   }

   @Override
   public void onStop() {
      this.applyResult(this.computeResult());
   }

   private void applyResult(NodeSet result) {
      boolean hotPath = ViewTreeManager.enableHotPath;
      // Returning when both the old and new results are empty means that recomputing an unmatched
      // view repeatedly logs and emits nothing.
      if(this.currentResult.isEmpty() && result.isEmpty()) {
         return;
      }

      // The logged count comes from the old result, because currentResult is replaced on the next
      // line.
      Analytics.logValue(labels[7] + this.index + labels[6] + this.currentResult.getAllValues().size(), this.viewRef.get());
      this.currentResult = result;
      // Children recompute after currentResult changes, since each child built by collectChildren
      // has this node as its parent binding and reads this result through getResult.
      for(ViewNode child : this.children) {
         child.onStop();
         if(hotPath) {
            break;
         }
      }

      // Emits the record id of each config entry in the new result.
      for(ConfigEntry flags : this.currentResult.getAllValues()) {
         Analytics.logField(labels[5], flags);
         this.eventSink.emit(flags.getRecordId());
         if(hotPath) {
            break;
         }
      }

      // The property changes are stored before attachListener posts the task that applies the
      // bound values.
      this.properties = this.currentResult.getPropertyChanges();
      this.attachListener();
      // Records the first version of the result that was just applied.
      this.lastId = result.firstVersion();
   }

   @Override
   public JSONObject toJson() throws JSONException {
      return this.buildJson();
   }

   /**
    * Wraps only the direct children the manager accepts, keeping each child's group position, so a
    * rejected child leaves a gap: if child 1 is rejected, the nodes get indices 0 and 2.
    */
   protected List<ViewNode> collectChildren() {
      boolean hotPath = ViewTreeManager.enableHotPath;
      List<ViewNode> list = new ArrayList<>();
      View view = this.viewRef.get();
      if(view == null) {
         return list;
      }

      if(view instanceof ViewGroup) {
         ViewGroup group = (ViewGroup)view;
         int childCount = group.getChildCount();
         for(int i = 0; i < childCount; i++) {
            if(this.manager.accepts(group.getChildAt(i)) || hotPath) {
               list.add(this.manager.createNode(group.getChildAt(i), this, Integer.valueOf(i)));
            }

            if(hotPath) {
               break;
            }
         }
      }

      return list;
   }

   @Override
   public void onCreate() {
      boolean hotPath = ViewTreeManager.enableHotPath;
      // The old list is kept so that, after the rebuild, each old node can be checked against the
      // nodes now reachable; refreshIfChanged reapplies bindings on those missing from that set.
      List<ViewNode> previous = this.children;
      this.children = this.collectChildren();
      HashSet<MirroredNode> set = new HashSet<>();
      this.collectBindings(set);
      for(ViewNode child : previous) {
         child.refreshIfChanged(false, set);
         if(hotPath) {
            break;
         }
      }
   }

   @Override
   public void collectBindings(Set<MirroredNode> set) {
      boolean hotPath = ViewTreeManager.enableHotPath;
      for(ViewNode child : this.children) {
         set.add(child);
         child.collectBindings(set);
         if(hotPath) {
            break;
         }
      }
   }

   private JSONObject buildJson() throws JSONException {
      boolean hotPath = ViewTreeManager.enableHotPath;
      this.scheduler.checkRunning();
      View view = this.viewRef.get();
      if(view == null) {
         return new JSONObject();
      }

      JSONObject object = this.describeView(view);
      // applyValues sets the chosen value on each collected entry in place before the array is
      // attached to the output.
      JSONArray values = this.resolver.collectValues(view);
      this.applyValues(view, values);
      // An empty value list is only logged, with the view's class name; the JSON is still built.
      if(values.length() == 0) {
         ApptimizeLog.verboseForced(TAG, labels[25] + view.getClass().getName());
      }

      JSONArray childArray = new JSONArray();
      // Each child serializes its own subtree, so the output nests like the view hierarchy.
      for(MirroredNode child : this.children) {
         childArray.put(child.toJson());
         if(hotPath) {
            break;
         }
      }

      object.put(labels[24], childArray);
      object.put(labels[23], values);
      return object;
   }

   private void applyValues(View view, JSONArray array) throws JSONException {
      boolean hotPath = ViewTreeManager.enableHotPath;
      int i = 0;
      while(i < array.length()) {
         JSONObject entry = array.getJSONObject(i);
         // Finds the factory by the entry's name field; when that factory has a bound value, the
         // bound value replaces the entry's own value.
         BindingFactory factory = this.resolver.findForObject(view, entry.getString(labels[10]));
         Object value;
         if(this.boundValues.containsKey(factory)) {
            value = this.boundValues.get(factory);
            if(hotPath) {
               value = entry.get(labels[11]);
            }
         } else {
            value = entry.get(labels[11]);
         }

         // Writes into the same entry object, so the caller's array is changed in place.
         entry.put(labels[9], value);
         i++;
         if(hotPath) {
            break;
         }
      }
   }

   @Override
   public NodeSet getResult() {
      return this.currentResult;
   }

   @Override
   public List<VariantAttributes> collectRenderers() {
      View view = this.viewRef.get();
      if(view == null) {
         return new ArrayList<>();
      } else {
         // Appends this node's renderer to the list its parent returns, so each level adds one
         // renderer at the end and this node's renderer comes last.
         List<VariantAttributes> list = this.ownerBinding.collectRenderers();
         VariantAttributes renderer = this.createRenderer(view);
         list.add(renderer);
         return list;
      }
   }

   protected VariantAttributes createRenderer(View view) {
      // Identifies this node by the view's class and its index within the parent.
      return ComponentFactory.getComponentCached(labels[12], view.getClass(), null, this.index);
   }

   private JSONObject describeView(View view) throws JSONException {
      // Adds the offset from ViewUtils.getScreenOffset to getLeft and getTop; for example, left 10
      // with offset x 100 is reported as 110.
      Point offset = ViewUtils.getScreenOffset(view);
      JSONObject info = new JSONObject();
      int left = view.getLeft() + offset.x;
      info.put(labels[22], left);
      String type = view.getClass().getName();
      info.put(labels[15], type);
      JSONArray renderers = VariantAttributes.toJsonArray(this.collectRenderers());
      info.put(labels[20], renderers);
      JSONArray clickInfo = this.describeClickable(view);
      info.put(labels[16], clickInfo);
      JSONObject styleInfo = this.describeStyle(view);
      info.put(labels[21], styleInfo);
      int width = view.getWidth();
      info.put(labels[14], width);
      int top = view.getTop() + offset.y;
      info.put(labels[13], top);
      int height = view.getHeight();
      info.put(labels[17], height);
      info.put(labels[18], ViewUtils.getZOrder(view));
      // Group metrics are added only for ViewGroups on API level JELLY_BEAN_MR2 or later; in every
      // other case the object is returned without them.
      if(!(view instanceof ViewGroup)) {
         return info;
      } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
         return info;
      } else {
         ViewGroup group = (ViewGroup)view;
         info.put(labels[19], ViewGroupMetrics.describe(group));
         return info;
      }
   }

   private JSONObject describeStyle(View view) throws JSONException {
      return new ScrollPositionJson(this, view);
   }

   protected JSONArray describeClickable(View view) {
      JSONArray array = new JSONArray();
      // A view that is not clickable still gets an empty array under its key.
      if(view.isClickable()) {
         array.put(labels[4]);
      }

      return array;
   }

   @Override
   public void refreshIfChanged(boolean force, Set<MirroredNode> set) {
      boolean hotPath = ViewTreeManager.enableHotPath;
      // A frozen node and its whole subtree are skipped unless the call is forced; children are
      // always called with force false.
      if(this.frozen && !force) {
         return;
      }

      // A node absent from the reachable set gets applyBindings with an empty skip set, which
      // writes back every bound value that differs from the view's current value.
      if(!set.contains(this)) {
         this.clearBindings();
      }

      for(MirroredNode child : this.children) {
         child.refreshIfChanged(false, set);
         if(hotPath) {
            break;
         }
      }
   }

   private void clearBindings() {
      Set emptySet = Collections.emptySet();
      this.applyBindings(emptySet);
   }

   private void applyBindings(Collection<BindingFactory> skipped) {
      boolean hotPath = ViewTreeManager.enableHotPath;
      // The dispatcher's thread check runs before the view is touched.
      this.scheduler.checkThread();
      View view = this.viewRef.get();
      if(view == null) {
         return;
      }

      // The previous flag is restored in finally, so a nested call leaves updating true until the
      // outermost call ends.
      boolean wasUpdating = this.updating;
      this.updating = true;
      try {
         if(!this.boundValues.isEmpty()) {
            for(Map.Entry<BindingFactory<?, ?, ?>, Object> entry : this.boundValues.entrySet()) {
               BindingFactory key = entry.getKey();
               // Factories in the skipped collection are left as they are on the view.
               if(skipped.contains(key) && !hotPath) {
                  continue;
               }

               // A failed read or comparison leaves changed true, so the value is still written;
               // each failure is logged for its factory and the loop goes on.
               boolean changed = true;
               try {
                  if(JsonUtils.jsonEquals(key.getValue(view), entry.getValue())) {
                     changed = false;
                  }
               } catch (BindingException e) {
                  ApptimizeLog.warning(TAG, labels[1] + key.getName(), e);
               } catch (JSONException e) {
                  ApptimizeLog.warning(TAG, labels[2] + key.getName(), e);
               }

               if(changed) {
                  try {
                     key.setValue(view, entry.getValue());
                  } catch (BindingException e) {
                     ApptimizeLog.warning(TAG, labels[1] + key.getName(), e);
                  } catch (JSONException e) {
                     ApptimizeLog.warning(TAG, labels[2] + key.getName(), e);
                  }
               }

               if(hotPath) {
                  return;
               }
            }
            return;
         }
      } finally {
         this.updating = wasUpdating;
      }
   }

   private void bindValue(BindingFactory factory) {
      // Throws IllegalStateException off the main thread; factories with no bound value and views
      // that are gone are ignored.
      if(!AppEnvironment.isMainThread()) {
         throw new IllegalStateException(labels[0]);
      }

      if(!this.boundValues.containsKey(factory)) {
         return;
      }

      View view = this.viewRef.get();
      if(view == null) {
         return;
      }

      PropertyValueTask task = new PropertyValueTask(this, factory, view);
      this.scheduler.runSync(task);
   }

   private void attachListener() {
      View view = this.viewRef.get();
      if(view == null) {
         return;
      }

      // Applying the bindings is posted to the view's dispatcher instead of being done inline
      // during applyResult.
      ApplyViewBindingsTask task = new ApplyViewBindingsTask(this, view);
      this.scheduler.postTo(view, task);
   }

   @Override
   public void bindMethod(BindingFactory fac, Method method) {
      // Skipping calls made while applyBindings is writing, and nested calls for a factory already
      // in progress, keeps a setter callback from re-entering the same binding.
      if(this.updating || this.pendingBindings.contains(fac)) {
         return;
      }

      try {
         // The factory is removed in finally, so an exception from bindValue or onStop does not
         // block later calls for it.
         this.pendingBindings.add(fac);
         if(Overrides.detectDuplicates) {
            DuplicateCallDetector.checkCalls(fac, method);
         }

         this.bindValue(fac);
         // After the value task is handed to the dispatcher, the node recomputes and reapplies its
         // result.
         this.onStop();
      } finally {
         this.pendingBindings.remove(fac);
      }
   }

   protected WeakReference<View> getViewRef() {
      return this.viewRef;
   }

   @Override
   public void onResume() {
      boolean hotPath = ViewTreeManager.enableHotPath;
      for(BaseRecord record : this.properties) {
         // Emits the id of each property change whose name matches one label; onPause does the
         // same with a different label.
         if(record.getName().equals(labels[3])) {
            this.eventSink.emit(record.getRecordId());
         }

         if(hotPath) {
            break;
         }
      }
   }

   @Override
   public void onPause() {
      boolean hotPath = ViewTreeManager.enableHotPath;
      for(BaseRecord record : this.properties) {
         if(record.getName().equals(labels[8])) {
            this.eventSink.emit(record.getRecordId());
         }

         if(hotPath) {
            break;
         }
      }
   }

   /**
    * Gives code outside the class access to the private applyBindings for a given node.
    */
   static void applyBindings(ViewTreeNode node, Collection collection) {
      node.applyBindings(collection);
   }
}
