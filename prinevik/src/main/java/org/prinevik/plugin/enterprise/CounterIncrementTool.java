/*
 * Application plugin that keeps an integer counter in either a workflow process variable or an app
 * environment variable, chosen by the "type" property. execute reads the current value and falls
 * back to initValue when that value is absent or not a number. It restarts at initValue once the
 * counter exceeds resetValue, adds incrementValue, and writes the result back to the same kind of
 * variable. Errors are logged and the method always returns null.
 */
package org.prinevik.plugin.enterprise;

import java.util.Map;

import org.prinevik.apps.app.dao.EnvironmentVariableDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.EnvironmentVariable;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.DefaultApplicationPlugin;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.service.WorkflowManager;

public class CounterIncrementTool extends DefaultApplicationPlugin {

    public String getName() {
        return "Counter Increment Tool";
    }

    public String getVersion() {
        return "5.0.0";
    }

    public String getDescription() {
        return "";
    }

    public String getLabel() {
        return "Counter Increment Tool";
    }

    public String getClassName() {
        return this.getClass().getName();
    }
    
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/app/counterIncrementTool.json", null, true, "message/app/counterIncrementTool");
    }

    public Object execute(Map properties) {
        try{
            String variableName = (String)properties.get("variableName");
            String value = "";
            // initValue and incrementValue must be integer strings; otherwise parsing throws, the
            // outer catch logs it, and nothing is written.
            Integer init = Integer.parseInt((String)properties.get("initValue"));
            Integer increment = Integer.parseInt((String)properties.get("incrementValue"));
            Integer reset = null;
            // A blank resetValue turns resetting off; a missing one makes toString throw, which
            // also ends in the outer catch.
            if(!properties.get("resetValue").toString().trim().isEmpty()){
                reset = Integer.parseInt((String)properties.get("resetValue"));
            }
            Integer counter = init;
            
            AppDefinition appDef = (AppDefinition) properties.get("appDef");
            WorkflowAssignment wfAssignment = (WorkflowAssignment) properties.get("workflowAssignment");
            
            // check existing value
            if("workflowVariable".equalsIgnoreCase((String)properties.get("type"))){
                WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
                value = workflowManager.getProcessVariable(wfAssignment.getProcessId(), variableName);
            }else{
                EnvironmentVariableDao environmentVariableDao = (EnvironmentVariableDao)AppUtil.getApplicationContext().getBean("environmentVariableDao");
                EnvironmentVariable env = environmentVariableDao.loadById(variableName, appDef);
                if(env != null){
                    value = env.getValue();
                }
            }
        
            // An empty or non-numeric stored value leaves counter at init, so a first run with
            // init 0 and increment 1 stores 1.
            try{
                counter = Integer.parseInt(value);
            }catch(Exception e){}
            
            // check reset
            if(reset != null){
                // Example with init 0, increment 1 and reset 10: a stored 10 is not above 10 and
                // becomes 11; a stored 11 is above it, restarts at 0 and becomes 1.
                if(counter > reset){
                    counter = init;
                }
            }
            
            // increment
            counter = counter + increment;
            
            // update value
            if("workflowVariable".equalsIgnoreCase((String)properties.get("type"))){
                WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
                // The value is written through the assignment's activity id, while the read above
                // used its process id.
                workflowManager.activityVariable(wfAssignment.getActivityId(), variableName, Integer.toString(counter));
            }else{
                EnvironmentVariableDao environmentVariableDao = (EnvironmentVariableDao)AppUtil.getApplicationContext().getBean("environmentVariableDao");
                EnvironmentVariable env = environmentVariableDao.loadById(variableName, appDef);
                if(env != null){
                    env.setValue(Integer.toString(counter));
                    environmentVariableDao.update(env);
                }else{
                    // When no variable exists yet, a new one with id variableName is created in
                    // this app holding the counter.
                    env = new EnvironmentVariable();
                    env.setAppDefinition(appDef);
                    env.setId(variableName);
                    env.setValue(Integer.toString(counter));
                    environmentVariableDao.add(env);
                }
            }
            
        }catch(Exception e){
            LogUtil.error(getClassName(), e, "");
        }
        
        
        
        return null;
    }
}
