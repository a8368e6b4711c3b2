/*
 * Builds a novel's base-settings blueprint by sending six prompts in sequence to a
 * NovelGenerationService and joining the replies into one text. startBatchGeneration seeds the
 * shared cumulativeSettings buffer with the user's background and chapter count. Each batch method
 * then checks the AI quota, reports progress, and builds a prompt from the common prefix, the
 * accumulated text, its own section and the shared constraints before sending it. Each success
 * appends a labelled reply to the buffer and calls the next batch method, so batch n always sees
 * the replies of batches 1 to n-1. The sixth success hands the whole buffer to
 * onAllBatchesComplete, while a quota block or service error ends the chain through onError.
 */
package com.welvalia.generator.utils;

import android.content.Context;

import com.welvalia.generator.service.NovelGenerationService;

/**
 * Batch generator for the base settings: splits the generation into 6 separate requests.
 * Every request carries the settings generated so far as context, keeping the settings consistent.
 */
public class BaseSettingBatchGenerator {
    private static final String TAG = "BaseSettingBatchGenerator";
    
    /**
     * Generation progress callback.
     */
    public interface BatchGenerationCallback {
        /**
         * Called once per batch, just before its prompt is sent, with currentBatch from 1 to 6,
         * totalBatches always 6 and a short label for that batch; a batch stopped by the quota
         * check never triggers it.
         */
        void onBatchProgress(int currentBatch, int totalBatches, String batchName);
        /**
         * Receives the raw reply of one batch, indexed 1 to 6, after it has been appended to the
         * accumulated text and before the next batch's quota check runs.
         */
        void onBatchComplete(int batchIndex, String batchResult);
        /**
         * Called only after the sixth batch succeeds; the argument is the whole buffer, that is
         * the seeded background and chapter count followed by the six labelled replies in batch
         * order.
         */
        void onAllBatchesComplete(String completeSettings);
        /**
         * Receives either the quota message from the user manager or a service error prefixed with
         * the failing batch's label; once it fires no later batch runs and onAllBatchesComplete is
         * not called for that run.
         */
        void onError(String error);
    }
    
    // Accumulated settings, used as context for the following batches
    private StringBuilder cumulativeSettings = new StringBuilder();
    
    /**
     * Starts the batched generation of the base settings.
     * @param generationService AI generation service
     * @param userPrompt story background entered by the user
     * @param totalChapters total number of chapters planned
     * @param callback callback
     * @param context Android Context
     */
    public void startBatchGeneration(NovelGenerationService generationService,
                                   String userPrompt, 
                                   int totalChapters,
                                   BatchGenerationCallback callback,
                                   Context context) {
        // Clears text left by an earlier run, including partial replies from a run that ended in
        // onError, so one instance can be reused; the buffer only ever holds the state of one run.
        cumulativeSettings.setLength(0);
        // Seeds the buffer before any batch runs, so batch 1 already gets a non-empty context
        // block and the final text starts with the background and chapter count. Because
        // buildCommonPrefix also writes the background, every prompt carries it twice.
        cumulativeSettings.append("### \u6545\u4e8b\u80cc\u666f\uff1a\n").append(userPrompt).append("\n\n");
        cumulativeSettings.append("### \u603b\u7ae0\u8282\u6570\uff1a").append(totalChapters).append("\n\n");
        
        // Start the first batch: core settings
        generateBatch1_CoreSettings(generationService, userPrompt, totalChapters, callback, context);
    }
    
    /**
     * Batch 1: core settings (cultivation levels, main characters, overall summary).
     */
    private void generateBatch1_CoreSettings(NovelGenerationService generationService,
                                           String userPrompt, 
                                           int totalChapters,
                                           BatchGenerationCallback callback,
                                           Context context) {
        // Check quota status
        if (checkQuotaStatus(callback, context)) {
            // Returns without reporting progress or sending anything; checkQuotaStatus has already
            // passed the quota message to onError, so the caller gets exactly one error and the
            // chain never starts.
            return;
        }
        
        // Progress is reported before the request is sent, so a listener can show this batch as
        // running while the service works on it.
        callback.onBatchProgress(1, 6, "\u6838\u5fc3\u8bbe\u5b9a");
        
        // Every batch builds a fresh prompt; only cumulativeSettings carries data from one batch
        // to the next.
        StringBuilder prompt = buildCommonPrefix(userPrompt, totalChapters);
        
        // Add the accumulated settings context
        if (cumulativeSettings.length() > 0) {
            // Fixed marker lines wrap the earlier results so they stay apart from the new
            // instructions. When entered through startBatchGeneration the buffer is already
            // seeded, so this branch is always taken; batches 2 to 6 append the same block without
            // a check.
            prompt.append("\n=== \u5df2\u751f\u6210\u7684\u57fa\u7840\u8bbe\u5b9a\u4e0a\u4e0b\u6587 ===\n");
            prompt.append(cumulativeSettings);
            prompt.append("\n============================\n\n");
        }
        
        // Opens the batch-specific part of the prompt; the three sections appended next are
        // everything this batch asks for.
        prompt.append("\u8bf7\u4e25\u683c\u6309\u7167\u3010\u57fa\u7840\u8bbe\u5b9a\u3011\u4e2d\u7684\u8bbe\u5b9a\u751f\u6210\u3010\u7b2c\u4e00\u6279\u6b21\u8bbe\u5b9a\u3011\uff0c\u5305\u542b\u4ee5\u4e0b\u8981\u70b9\uff1a\n\n");
        
        // 1. Cultivation level system
        appendCultivationSystemPrompt(prompt, totalChapters);
        
        // 2. Main characters
        appendMainCharactersPrompt(prompt);
        
        // 3. Overall summary
        appendOverallSummaryPrompt(prompt, totalChapters);
        
        // The shared constraint block always comes last, after the batch sections, so all six
        // prompts end with the same rules.
        appendCommonConstraints(prompt);
        
        // The next batch is started only from onSuccess, so requests never overlap. The whole
        // buffer is resent each time, so prompts grow with every reply; by batch 6 the prompt
        // holds the seed plus five earlier replies.
        generationService.sendPrompt(prompt.toString(), new NovelGenerationService.GenerationCallback() {
            @Override
            public void onSuccess(String result) {
                // The labelled header goes in before the reply, so later prompts and the final
                // text show where each batch's output begins.
                cumulativeSettings.append("=== \u7b2c\u4e00\u6279\u6b21\uff1a\u6838\u5fc3\u8bbe\u5b9a ===\n");
                cumulativeSettings.append(result).append("\n\n");
                // Reported after the reply is stored and before batch 2's quota check, so
                // onBatchComplete(1) always comes before any onBatchProgress(2) or quota error for
                // batch 2.
                callback.onBatchComplete(1, result);
                
                // Continue with batch 2
                generateBatch2_AuxiliarySystem(generationService, userPrompt, totalChapters, callback, context);
            }
            
            // Streamed partial text is dropped; only the complete reply delivered to onSuccess is
            // stored.
            @Override
            public void onProgress(String text) {
                // Streaming progress is not needed here
            }
            
            @Override
            public void onError(String error) {
                // The message names the failing batch. The chain stops here, and the buffer keeps
                // only the seeded header until the next startBatchGeneration clears it.
                callback.onError("\u7b2c\u4e00\u6279\u6b21\u751f\u6210\u5931\u8d25: " + error);
            }
        });
    }
    
    /**
     * Batch 2: auxiliary systems (alchemy / artifact refining / formations etc.).
     */
    private void generateBatch2_AuxiliarySystem(NovelGenerationService generationService,
                                              String userPrompt, 
                                              int totalChapters,
                                              BatchGenerationCallback callback,
                                              Context context) {
        // Check quota status
        if (checkQuotaStatus(callback, context)) {
            // Same early exit as batch 1. If the quota runs out between batches, batch 1's reply
            // is already in the buffer and was already passed to onBatchComplete, but
            // onAllBatchesComplete is never called for this run.
            return;
        }
        
        // Second of six progress steps; the label is the only value that changes between the six
        // progress calls besides the batch number.
        callback.onBatchProgress(2, 6, "\u8f85\u52a9\u4f53\u7cfb");
        
        // Same prefix as batch 1, rebuilt rather than reused, because each prompt is built on a
        // fresh builder.
        StringBuilder prompt = buildCommonPrefix(userPrompt, totalChapters);
        
        // Add the accumulated settings context
        prompt.append("\n=== \u5df2\u751f\u6210\u7684\u57fa\u7840\u8bbe\u5b9a\u4e0a\u4e0b\u6587 ===\n");
        // Appended without a length check because the buffer here holds at least the seed and the
        // batch 1 section.
        prompt.append(cumulativeSettings);
        prompt.append("\n============================\n\n");
        
        prompt.append("\u8bf7\u4e25\u683c\u6309\u7167\u3010\u57fa\u7840\u8bbe\u5b9a\u3011\u4e2d\u7684\u8bbe\u5b9a\u751f\u6210\u3010\u7b2c\u4e8c\u6279\u6b21\u8bbe\u5b9a\u3011\uff0c\u5305\u542b\u4ee5\u4e0b\u8981\u70b9\uff1a\n\n");
        
        // This batch adds a single section; the core settings it must stay consistent with reach
        // the model only through the context block above.
        appendAuxiliarySystemPrompt(prompt);
        appendCommonConstraints(prompt);
        
        // Sent only after batch 1 has finished, so the context block above already includes batch
        // 1's reply.
        generationService.sendPrompt(prompt.toString(), new NovelGenerationService.GenerationCallback() {
            @Override
            public void onSuccess(String result) {
                // Stored under its own header after the batch 1 section, which keeps the buffer in
                // batch order.
                cumulativeSettings.append("=== \u7b2c\u4e8c\u6279\u6b21\uff1a\u8f85\u52a9\u4f53\u7cfb ===\n");
                cumulativeSettings.append(result).append("\n\n");
                callback.onBatchComplete(2, result);
                
                // Continue with batch 3
                generateBatch3_GoldenFinger(generationService, userPrompt, totalChapters, callback, context);
            }
            
            @Override
            public void onProgress(String text) {
                // Streaming progress
            }
            
            @Override
            public void onError(String error) {
                // Ends the run at batch 2; batch 1's section stays in the buffer but is never
                // delivered as a complete result.
                callback.onError("\u7b2c\u4e8c\u6279\u6b21\u751f\u6210\u5931\u8d25: " + error);
            }
        });
    }
    
    /**
     * Batch 3: golden finger settings.
     */
    private void generateBatch3_GoldenFinger(NovelGenerationService generationService,
                                           String userPrompt, 
                                           int totalChapters,
                                           BatchGenerationCallback callback,
                                           Context context) {
        // Check quota status
        if (checkQuotaStatus(callback, context)) {
            // Quota is re-read before every batch, not once per run, so a status change during
            // batches 1 or 2 stops the run here.
            return;
        }
        
        // Third of six progress steps.
        callback.onBatchProgress(3, 6, "\u91d1\u624b\u6307\u8bbe\u5b9a");
        
        StringBuilder prompt = buildCommonPrefix(userPrompt, totalChapters);
        
        // Add the accumulated settings context
        prompt.append("\n=== \u5df2\u751f\u6210\u7684\u57fa\u7840\u8bbe\u5b9a\u4e0a\u4e0b\u6587 ===\n");
        // The context now holds the seed plus the sections of batches 1 and 2.
        prompt.append(cumulativeSettings);
        prompt.append("\n============================\n\n");
        
        prompt.append("\u8bf7\u4e25\u683c\u6309\u7167\u3010\u57fa\u7840\u8bbe\u5b9a\u3011\u4e2d\u7684\u8bbe\u5b9a\u751f\u6210\u3010\u7b2c\u4e09\u6279\u6b21\u8bbe\u5b9a\u3011\uff0c\u5305\u542b\u4ee5\u4e0b\u8981\u70b9\uff1a\n\n");
        
        // Fixed text with no parameters, so this batch differs between stories only through the
        // prefix and the context block.
        appendGoldenFingerPrompt(prompt);
        appendCommonConstraints(prompt);
        
        generationService.sendPrompt(prompt.toString(), new NovelGenerationService.GenerationCallback() {
            @Override
            public void onSuccess(String result) {
                // The third labelled section follows the first two, so later prompts see the
                // batches in the order they ran.
                cumulativeSettings.append("=== \u7b2c\u4e09\u6279\u6b21\uff1a\u91d1\u624b\u6307\u8bbe\u5b9a ===\n");
                cumulativeSettings.append(result).append("\n\n");
                // Reported before batch 4 starts; a listener that stores results by index gets
                // indexes 1, 2, 3 in that order.
                callback.onBatchComplete(3, result);
                
                // Continue with batch 4
                generateBatch4_WorldView(generationService, userPrompt, totalChapters, callback, context);
            }
            
            @Override
            public void onProgress(String text) {
                // Streaming progress
            }
            
            @Override
            public void onError(String error) {
                // Replies from batches 1 and 2 stay in the buffer, but the caller receives only
                // this error for the run.
                callback.onError("\u7b2c\u4e09\u6279\u6b21\u751f\u6210\u5931\u8d25: " + error);
            }
        });
    }
    
    /**
     * Batch 4: world view and main storyline timeline.
     */
    private void generateBatch4_WorldView(NovelGenerationService generationService,
                                        String userPrompt, 
                                        int totalChapters,
                                        BatchGenerationCallback callback,
                                        Context context) {
        // Check quota status
        if (checkQuotaStatus(callback, context)) {
            // A quota block here leaves three completed sections unused; onBatchComplete has
            // already reported each of them.
            return;
        }
        
        // Fourth of six progress steps.
        callback.onBatchProgress(4, 6, "\u4e16\u754c\u89c2\u4e0e\u4e3b\u7ebf");
        
        StringBuilder prompt = buildCommonPrefix(userPrompt, totalChapters);
        
        // Add the accumulated settings context
        prompt.append("\n=== \u5df2\u751f\u6210\u7684\u57fa\u7840\u8bbe\u5b9a\u4e0a\u4e0b\u6587 ===\n");
        // The context now holds the seed plus the sections of batches 1 to 3.
        prompt.append(cumulativeSettings);
        prompt.append("\n============================\n\n");
        
        prompt.append("\u8bf7\u4e25\u683c\u6309\u7167\u3010\u57fa\u7840\u8bbe\u5b9a\u3011\u4e2d\u7684\u8bbe\u5b9a\u751f\u6210\u3010\u7b2c\u56db\u6279\u6b21\u8bbe\u5b9a\u3011\uff0c\u5305\u542b\u4ee5\u4e0b\u8981\u70b9\uff1a\n\n");
        
        // appendWorldViewPrompt writes totalChapters into two of its instructions; with 300
        // chapters, both instructions carry 300.
        appendWorldViewPrompt(prompt, totalChapters);
        appendCommonConstraints(prompt);
        
        generationService.sendPrompt(prompt.toString(), new NovelGenerationService.GenerationCallback() {
            @Override
            public void onSuccess(String result) {
                // The fourth section is appended after the first three, and batch 5 will see all
                // four.
                cumulativeSettings.append("=== \u7b2c\u56db\u6279\u6b21\uff1a\u4e16\u754c\u89c2\u4e0e\u4e3b\u7ebf ===\n");
                cumulativeSettings.append(result).append("\n\n");
                callback.onBatchComplete(4, result);
                
                // Continue with batch 5
                generateBatch5_ConflictAndVolumes(generationService, userPrompt, totalChapters, callback, context);
            }
            
            @Override
            public void onProgress(String text) {
                // Streaming progress
            }
            
            @Override
            public void onError(String error) {
                // Fails the run at batch 4 with that batch's label in the message.
                callback.onError("\u7b2c\u56db\u6279\u6b21\u751f\u6210\u5931\u8d25: " + error);
            }
        });
    }
    
    /**
     * Batch 5: conflict system and volume planning.
     */
    private void generateBatch5_ConflictAndVolumes(NovelGenerationService generationService,
                                                 String userPrompt, 
                                                 int totalChapters,
                                                 BatchGenerationCallback callback,
                                                 Context context) {
        // Check quota status
        if (checkQuotaStatus(callback, context)) {
            // Same quota gate as the earlier batches; a status of 1 or 2 here means batches 5 and
            // 6 are never sent.
            return;
        }
        
        // Fifth of six progress steps.
        callback.onBatchProgress(5, 6, "\u51b2\u7a81\u4f53\u7cfb\u4e0e\u5206\u5377");
        
        StringBuilder prompt = buildCommonPrefix(userPrompt, totalChapters);
        
        // Add the accumulated settings context
        prompt.append("\n=== \u5df2\u751f\u6210\u7684\u57fa\u7840\u8bbe\u5b9a\u4e0a\u4e0b\u6587 ===\n");
        // The context now holds the seed plus the sections of batches 1 to 4.
        prompt.append(cumulativeSettings);
        prompt.append("\n============================\n\n");
        
        prompt.append("\u8bf7\u4e25\u683c\u6309\u7167\u3010\u57fa\u7840\u8bbe\u5b9a\u3011\u4e2d\u7684\u8bbe\u5b9a\u751f\u6210\u3010\u7b2c\u4e94\u6279\u6b21\u8bbe\u5b9a\u3011\uff0c\u5305\u542b\u4ee5\u4e0b\u8981\u70b9\uff1a\n\n");
        
        // The chapter count is written into the volume-planning instruction, so the split
        // requested depends on totalChapters as passed to startBatchGeneration.
        appendConflictAndVolumesPrompt(prompt, totalChapters);
        appendCommonConstraints(prompt);
        
        generationService.sendPrompt(prompt.toString(), new NovelGenerationService.GenerationCallback() {
            @Override
            public void onSuccess(String result) {
                // The fifth labelled section; only batch 6 remains after this.
                cumulativeSettings.append("=== \u7b2c\u4e94\u6279\u6b21\uff1a\u51b2\u7a81\u4f53\u7cfb\u4e0e\u5206\u5377 ===\n");
                cumulativeSettings.append(result).append("\n\n");
                callback.onBatchComplete(5, result);
                
                // Continue with batch 6
                generateBatch6_DetailedDesign(generationService, userPrompt, totalChapters, callback, context);
            }
            
            @Override
            public void onProgress(String text) {
                // Streaming progress
            }
            
            @Override
            public void onError(String error) {
                // Fails the run at batch 5; four stored sections remain in the buffer until the
                // next start clears it.
                callback.onError("\u7b2c\u4e94\u6279\u6b21\u751f\u6210\u5931\u8d25: " + error);
            }
        });
    }
    
    /**
     * Batch 6: foreshadowing and scene design.
     */
    private void generateBatch6_DetailedDesign(NovelGenerationService generationService,
                                             String userPrompt, 
                                             int totalChapters,
                                             BatchGenerationCallback callback,
                                             Context context) {
        // Check quota status
        if (checkQuotaStatus(callback, context)) {
            // Last quota gate; passing it is required before the final result can be produced.
            return;
        }
        
        // Final progress step, where currentBatch equals totalBatches.
        callback.onBatchProgress(6, 6, "\u4f0f\u7b14\u4e0e\u573a\u666f\u8bbe\u8ba1");
        
        StringBuilder prompt = buildCommonPrefix(userPrompt, totalChapters);
        
        // Add the accumulated settings context
        prompt.append("\n=== \u5df2\u751f\u6210\u7684\u57fa\u7840\u8bbe\u5b9a\u4e0a\u4e0b\u6587 ===\n");
        // The context now holds the seed plus the sections of batches 1 to 5, the largest prompt
        // of the run.
        prompt.append(cumulativeSettings);
        prompt.append("\n============================\n\n");
        
        prompt.append("\u8bf7\u4e25\u683c\u6309\u7167\u3010\u57fa\u7840\u8bbe\u5b9a\u3011\u4e2d\u7684\u8bbe\u5b9a\u751f\u6210\u3010\u7b2c\u516d\u6279\u6b21\u8bbe\u5b9a\u3011\uff0c\u5305\u542b\u4ee5\u4e0b\u8981\u70b9\uff1a\n\n");
        
        // totalChapters is passed along but the section text added here does not depend on it, so
        // this batch differs between stories only through the prefix and context.
        appendDetailedDesignPrompt(prompt, totalChapters);
        appendCommonConstraints(prompt);
        
        generationService.sendPrompt(prompt.toString(), new NovelGenerationService.GenerationCallback() {
            @Override
            public void onSuccess(String result) {
                // The sixth section completes the buffer; nothing after this point appends to it
                // in this run.
                cumulativeSettings.append("=== \u7b2c\u516d\u6279\u6b21\uff1a\u4f0f\u7b14\u4e0e\u573a\u666f\u8bbe\u8ba1 ===\n");
                cumulativeSettings.append(result).append("\n\n");
                // onBatchComplete(6) comes first, then the whole buffer goes to
                // onAllBatchesComplete, so the final text contains this reply too.
                callback.onBatchComplete(6, result);
                
                // All batches done
                callback.onAllBatchesComplete(cumulativeSettings.toString());
            }
            
            @Override
            public void onProgress(String text) {
                // Streaming progress
            }
            
            @Override
            public void onError(String error) {
                // An error here means five sections were produced and reported but no complete
                // result is delivered.
                callback.onError("\u7b2c\u516d\u6279\u6b21\u751f\u6210\u5931\u8d25: " + error);
            }
        });
    }
    
    /**
     * Builds the common prefix (role definition and basic requirements).
     */
    private StringBuilder buildCommonPrefix(String userPrompt, int totalChapters) {
        // New builder per call, so no two batches share a prompt buffer.
        StringBuilder prompt = new StringBuilder();
        // The role and task lines are identical for all six batches; only the context block and
        // the batch section differ.
        prompt.append("\u4f60\u662f\u4e00\u4f4d\u9876\u7ea7\u7f51\u7edc\u7384\u5e7b\u5c0f\u8bf4\u8bbe\u5b9a\u4e0e\u5267\u60c5\u7ed3\u6784\u7b56\u5212\u5927\u5e08\uff0c\u719f\u6089\u756a\u8304\u3001\u8d77\u70b9\u3001\u664b\u6c5f\u3001SF\u8f7b\u5c0f\u8bf4\u7684\u8fde\u8f7d\u903b\u8f91\u4e0e\u723d\u6587\u8282\u594f\u3002\n");
        prompt.append("\u8bf7\u6839\u636e\u7528\u6237\u8f93\u5165\uff0c\u751f\u6210\u4e00\u4efd**\u53ef\u76f4\u63a5\u62ff\u53bb\u5199\u4f5c\u6216\u4f9bAI\u751f\u6210\u6b63\u6587**\u7684\u5b8c\u6574\u3001\u7cfb\u7edf\u3001\u53ef\u6301\u7eed\u6269\u5c55\u7684\u3010\u57fa\u7840\u8bbe\u5b9a\u84dd\u56fe\u3011\u3002\n\n");
        // A null userPrompt is appended by StringBuilder as the text "null", and an empty one
        // leaves only the label; nothing here checks the value.
        prompt.append("\u6545\u4e8b\u80cc\u666f\uff1a").append(userPrompt).append("\n");
        // The chapter count is inserted as given; zero or negative values are not rejected and
        // reach the model unchanged.
        prompt.append("\u603b\u7ae0\u8282\u6570\uff1a").append(totalChapters).append("\uff0c\u8bf7\u8fdb\u884c\u5206\u5377\u4e0e\u9636\u6bb5\u5316\u89c4\u5212\u3002\n\n");
        // Returned still open, because the caller keeps appending the context, the batch section
        // and the constraints to it.
        return prompt;
    }
    
    /**
     * Appends the cultivation level system prompt.
     */
    private void appendCultivationSystemPrompt(StringBuilder prompt, int totalChapters) {
        // Section header; the bullet lines that follow list what each level entry in the reply
        // must contain.
        prompt.append("\u3010\u4e00\u3001\u4fee\u70bc\u7b49\u7ea7\u4f53\u7cfb\u3011\n");
        prompt.append("\u8bf7\u521b\u5efa\u539f\u521b\u6218\u6597\u529b\u7b49\u7ea7\u4f53\u7cfb\uff086-8\u4e2a\u5927\u5883\u754c\uff09\uff0c\u6bcf\u884c\u5305\u542b\uff1a\n");
        prompt.append("- \u5883\u754c\u540d\u79f0\uff08\u5fc5\u987b\u539f\u521b\uff0c\u7981\u6b62\u70bc\u6c14/\u7b51\u57fa/\u91d1\u4e39\u7b49\u4f20\u7edf\u672f\u8bed\uff09\n");
        prompt.append("- \u5c0f\u9636\u5212\u5206\uff08\u81f3\u5c114\u4e2a\u5c0f\u5883\u754c\uff0c\u6700\u540e\u4e00\u9636\u4e3a\"\u5dc5\u5cf0\"\uff09\n");
        prompt.append("- \u5177\u8c61\u6218\u529b\u8868\u73b0\uff08\u8089\u4f53\u6218\u529b+\u7cbe\u795e\u6218\u529b\uff0c\u53ef\u91cf\u5316\u63cf\u8ff0\uff09\n");
        prompt.append("- \u5178\u578b\u7a81\u7834\u6761\u4ef6\uff08\u5982\u6781\u9650\u8d1f\u91cd\u3001\u9ad8\u5f3a\u5ea6\u611f\u77e5\u8bad\u7ec3\u3001\u6fd2\u6b7b\u72b6\u6001\u7b49\uff09\n");
        prompt.append("- \u5178\u578b\u4ee3\u4ef7\uff08\u5982\u795e\u7ecf\u9000\u5316\u3001\u75db\u89c9\u7d0a\u4e71\u3001\u60c5\u7eea\u949d\u5316\u7b49\uff09\n");
        prompt.append("- \u5267\u60c5\u6807\u5fd7\u6027\u4e8b\u4ef6\u793a\u4f8b\uff08\u6ce8\u660e\u5efa\u8bae\u5377/\u7ae0\uff09\n\n");
    }
    
    /**
     * Appends the main characters prompt.
     */
    private void appendMainCharactersPrompt(StringBuilder prompt) {
        // Fixed text with no parameters, so the character requirements are the same for every
        // story.
        prompt.append("\u3010\u4e8c\u3001\u4e3b\u8981\u89d2\u8272\u8bbe\u5b9a\u3011\n");
        prompt.append("- \u4e3b\u89d2\uff1a\u5b8c\u6574\u4eba\u7269\u5361+\u81f3\u5c115\u4e2a\u65f6\u95f4\u8282\u70b9\uff08\u6bcf\u8282\u70b9\u5305\u542b\uff1a\u9636\u6bb5/\u5377\u7ae0/\u5730\u70b9/\u4e8b\u4ef6/\u4fee\u70bc\u7b49\u7ea7/\u5173\u7cfb\u53d8\u5316\uff09\n");
        prompt.append("- \u5973\u4e3b\uff082-3\u4eba\uff09\uff1a\u6bcf\u4f4d\u4eba\u7269\u5361+\u81f3\u5c113\u4e2a\u65f6\u95f4\u8282\u70b9\n");
        prompt.append("- \u53cd\u6d3e\uff08\u81f3\u5c116\u4f4d\uff09\uff1a\u6bcf\u4f4d\u4eba\u7269\u5361+\u81f3\u5c113\u8282\u70b9\uff08\u521d\u767b\u573a/\u4e2d\u671f\u9634\u8c0b/\u6700\u7ec8\u7ed3\u5c40\uff09\n");
        prompt.append("- \u914d\u89d2\uff08\u5bfc\u5e08/\u631a\u53cb/\u53db\u5f92\uff0c\u81f3\u5c118\u4f4d\uff09\uff1a\u6bcf\u4eba\u4eba\u7269\u5361+\u81f3\u5c113\u8282\u70b9\n");
        prompt.append("- \u4eb2\u4eba\uff083-5\u4eba\uff09\u3001\u5e08\u5f92\uff081-2\u4eba\uff09\uff1a\u6bcf\u4f4d\u4eba\u7269\u5361+\u81f3\u5c113\u8282\u70b9\n");
        prompt.append("\u6ce8\u610f\uff1a\u5851\u9020\u6709\u60c5\u611f\u6df1\u5ea6\u4e0e\u5267\u60c5\u529f\u80fd\u7684\u914d\u89d2\uff0c\u5177\u5907\u8fc7\u5f80\u7ecf\u5386\u3001\u6838\u5fc3\u6267\u5ff5\u3001\u52a8\u6001\u5173\u7cfb\u6f14\u53d8\n\n");
    }
    
    /**
     * Appends the overall summary prompt.
     */
    private void appendOverallSummaryPrompt(StringBuilder prompt, int totalChapters) {
        // Header of the third and last section of batch 1.
        prompt.append("\u3010\u4e09\u3001\u6574\u4f53\u6982\u8ff0\u3011\n");
        prompt.append("- \u4e3b\u89d2\u6210\u957f\u603b\u89c8\uff1a\u56db\u9636\u6bb5\uff08\u521d\u59cb\u2192\u673a\u7f18\u2192\u5d1b\u8d77\u2192\u5dc5\u5cf0\uff09\uff0c\u6bcf\u9636\u6bb53\u4e2a\u5173\u952e\u8282\u70b9\uff08\u4e8b\u4ef6\u540d+\u5377/\u7ae0+\u4f5c\u7528\uff09\n");
        prompt.append("- \u4e3b\u8981\u51b2\u7a81\u4e0e\u723d\u70b9\uff1a\u81f3\u5c115\u4e2a\u53ef\u53cd\u590d\u5229\u7528\u7684\u51b2\u7a81\uff08\u8d8a\u7ea7\u6311\u6218\u3001\u7edd\u5730\u53cd\u51fb\u3001\u5e95\u724c\u7206\u53d1\u7b49\uff09\uff0c\u6307\u51fa\u5178\u578b\u56de\u6536\u4f4d\u7f6e\n");
        // The only varying line in this section: the chapter count is inserted so the stage plan
        // is tied to the requested length.
        prompt.append("- \u603b\u7ae0\u8282\u6570\uff1a").append(totalChapters).append(" \u7ae0\uff0c\u8bf7\u5408\u7406\u5206\u914d\u9636\u6bb5\u8fdb\u5ea6\n\n");
    }
    
    /**
     * Appends the auxiliary system prompt.
     */
    private void appendAuxiliarySystemPrompt(StringBuilder prompt) {
        // Fixed text appended as batch 2's whole section.
        prompt.append("\u3010\u70bc\u4e39/\u70bc\u5668/\u9635\u6cd5\u54c1\u9636\u7b49\u7ea7\u7cfb\u7edf\u3011\n");
        prompt.append("\u8bf7\u6839\u636e\u6545\u4e8b\u80cc\u666f\uff0c\u521b\u5efa\u76f8\u5e94\u7684\u8f85\u52a9\u4f53\u7cfb\uff08\u81f3\u5c11\u90092\u79cd\uff09\uff1a\n");
        prompt.append("- \u70bc\u4e39\u4f53\u7cfb\uff1a5\u4e2a\u7b49\u7ea7\uff0c\u6bcf\u7ea7\u81f3\u5c115\u79cd\u4e39\u836f\uff08\u540d\u79f0+\u529f\u6548+\u70bc\u5236\u96be\u5ea6\uff09\n");
        prompt.append("- \u70bc\u5668\u4f53\u7cfb\uff1a5\u4e2a\u7b49\u7ea7\uff0c\u6bcf\u7ea7\u81f3\u5c115\u79cd\u5668\u7269\uff08\u540d\u79f0+\u6750\u6599+\u529f\u80fd+\u4ee3\u4ef7\uff09\n");
        prompt.append("- \u9635\u6cd5\u4f53\u7cfb\uff1a5\u4e2a\u7b49\u7ea7\uff0c\u6bcf\u7ea7\u81f3\u5c115\u79cd\u9635\u6cd5\uff08\u540d\u79f0+\u5e03\u9635\u6761\u4ef6+\u529f\u6548+\u53cd\u566c\uff09\n");
        prompt.append("- \u6838\u5fc3\u529f\u6cd5\uff1a1-3\u5957\u72ec\u7acb\u529f\u6cd5\u539f\u578b\uff08\u9053\u6e90\u610f\u8c61+\u4fee\u884c\u903b\u8f91+\u6838\u5fc3\u80fd\u529b+\u9002\u914d\u5883\u754c\uff09\n");
        prompt.append("\u6ce8\u610f\uff1a\u6240\u6709\u547d\u540d\u5fc5\u987b\u539f\u521b\uff0c\u907f\u514d\u673a\u68b0\u5316\u547d\u540d\n\n");
    }
    
    /**
     * Appends the golden finger prompt.
     */
    private void appendGoldenFingerPrompt(StringBuilder prompt) {
        // Fixed text appended as batch 3's whole section.
        prompt.append("\u3010\u91d1\u624b\u6307\u8bbe\u5b9a\u3011\n");
        prompt.append("\u8bf7\u751f\u62101-2\u79cd\u91d1\u624b\u6307\uff08\u9876\u7ea7\u529f\u6cd5/\u795e\u5668/\u4f20\u627f/\u524d\u4e16\u8bb0\u5fc6/\u8840\u8109\uff09\uff0c\u6bcf\u79cd\u5305\u542b\uff1a\n");
        prompt.append("- \u540d\u79f0\uff08\u539f\u521b\uff09\n");
        prompt.append("- \u5165\u624b\u60c5\u666f\u8282\u70b9\uff08\u5377/\u7ae0/\u5730\u70b9/\u4e8b\u4ef6\uff09\n");
        prompt.append("- \u4f7f\u7528\u89c4\u5219\u4e0e\u957f\u671f\u526f\u4f5c\u7528\n");
        prompt.append("- \u8fdb\u5316\u8def\u5f84\uff08\u81f3\u5c113\u4e2a\u8fdb\u5316\u8282\u70b9\uff0c\u6807\u6ce8\u56de\u6536\u4f4d\u7f6e\uff09\n");
        prompt.append("- \u4efb\u52a1\u94fe\u793a\u4f8b\uff08\u81f3\u5c115\u4e2a\u4efb\u52a1\uff0c\u542b\u4efb\u52a1ID/\u7b80\u8ff0/\u5730\u70b9/\u4fee\u70bc\u7b49\u7ea7/\u5206\u652f/\u5956\u52b1\uff09\n");
        prompt.append("\u6ce8\u610f\uff1a\u91d1\u624b\u6307\u80fd\u529b\u5fc5\u987b\u4e0e\u4fee\u70bc\u7b49\u7ea7\u7ed1\u5b9a\n\n");
    }
    
    /**
     * Appends the world view and main storyline prompt.
     */
    private void appendWorldViewPrompt(StringBuilder prompt, int totalChapters) {
        // First of two sections this method adds for batch 4.
        prompt.append("\u3010\u5c42\u7ea7\u4e0e\u533a\u57df\u8bbe\u5b9a\u3011\n");
        prompt.append("- \u81f3\u5c114\u4e2a\u5c42\u7ea7/\u533a\u57df\uff08\u539f\u521b\u547d\u540d\uff09\uff0c\u6bcf\u4e2a\u5305\u542b\uff1a\u5730\u7406/\u7075\u6c14\u7279\u6027/\u4e3b\u8981\u52bf\u529b/\u4e3b\u89d2\u5347\u7ea7\u63cf\u8ff0/\u81f3\u5c112\u4e2a\u5730\u70b9+\u5377\u7ae0\n");
        prompt.append("- \u52bf\u529b\u683c\u5c40\uff1a\u81f3\u5c116\u4e2a\u4e3b\u8981\u52bf\u529b\uff08\u539f\u521b\u540d\uff09\uff0c\u6bcf\u4e2a\uff1a\u6838\u5fc3\u8d44\u6e90/\u7acb\u573a/\u4ee3\u8868\u4eba\u7269\uff08\u542b\u4fee\u70bc\u7b49\u7ea7\uff09/\u4e0e\u4e3b\u89d2\u4ea4\u6c47\u65f6\u95f4\u7ebf\n");
        // The chapter count is inserted into the crisis instruction, so its span matches the
        // planned length.
        prompt.append("- \u6838\u5fc3\u5371\u673a\uff1a\u652f\u6491").append(totalChapters).append("\u7ae0\u7684\u5b8f\u5927\u5371\u673a\uff08\u8d77\u6e90\u2192\u663e\u73b0\u2192\u9ad8\u5cf0\u2192\u540e\u679c\uff09\uff0c\u6807\u6ce8\u4e3b\u89d2\u5404\u9636\u6bb5\u4ecb\u5165\u8282\u70b9\n\n");
        
        // Second section of batch 4, appended right after the first.
        prompt.append("\u3010\u4e3b\u89d2\u4e3b\u7ebf\u65f6\u95f4\u7ebf\u3011\n");
        prompt.append("\u9010\u8282\u70b9\u5217\u51fa\uff08\u8282\u70b9\u7f16\u53f7Node-001\u8d77\uff09\uff0c\u6bcf\u6761\u8282\u70b9\u5305\u542b\uff1a\n");
        prompt.append("- \u9636\u6bb5\u2192\u5377/\u7ae0\u8303\u56f4\u2192\u8282\u70b9\u7f16\u53f7\u2192\u5730\u70b9\u2192\u4e8b\u4ef6\u6807\u9898\u2192\u4e8b\u4ef6\u8be6\u7ec6\u7ecf\u8fc7\uff083-6\u53e5\uff09\n");
        prompt.append("- \u4fee\u70bc\u7b49\u7ea7\u53d8\u5316\u2192\u5173\u952e\u6536\u83b7\u2192\u5173\u7cfb\u53d8\u5316\u2192\u4f0f\u7b14\u57cb\u8bbe\u2192\u4e0b\u4e00\u8282\u70b9\u63d0\u793a\n");
        // The chapter count appears a second time, in the closing note on timeline coverage.
        prompt.append("\u6ce8\u610f\uff1a\u65f6\u95f4\u7ebf\u5fc5\u987b\u8986\u76d6\u5168\u90e8").append(totalChapters).append("\u7ae0\uff0c\u5408\u7406\u5206\u914d\u5404\u9636\u6bb5\u7bc7\u5e45\n\n");
    }
    
    /**
     * Appends the conflict and volume planning prompt.
     */
    private void appendConflictAndVolumesPrompt(StringBuilder prompt, int totalChapters) {
        // First of two sections for batch 5; fixed text with no parameters.
        prompt.append("\u3010\u51b2\u7a81\u4f53\u7cfb\u3011\n");
        prompt.append("- \u81f3\u5c115\u79cd\u51b2\u7a81\u7c7b\u578b\uff08\u8d8a\u7ea7\u6311\u6218/\u7edd\u5730\u53cd\u51fb/\u5e95\u724c\u7206\u53d1/\u9634\u8c0b\u63ed\u9732/\u60c5\u611f\u7ea0\u845b\uff09\uff0c\u6bcf\u79cd\uff1a\n");
        prompt.append("  - \u51b2\u7a81\u540d\u79f0\u2192\u5178\u578b\u573a\u666f\u2192\u723d\u70b9\u5206\u6790\u2192\u56de\u6536\u4f4d\u7f6e\uff08\u5377/\u7ae0\uff09\n");
        prompt.append("  - \u81f3\u5c113\u4e2a\u5177\u4f53\u5e94\u7528\u793a\u4f8b\uff08\u4e8b\u4ef6\u6807\u9898+\u5377/\u7ae0+\u7b80\u8981\u63cf\u8ff0\uff09\n\n");
        
        prompt.append("\u3010\u5206\u5377\u89c4\u5212\u3011\n");
        // The chapter count is inserted into the volume-split instruction that opens the second
        // section.
        prompt.append("\u8bf7\u5c06").append(totalChapters).append("\u7ae0\u5206\u4e3a4-6\u5377\uff0c\u6bcf\u5377\u5305\u542b\uff1a\n");
        prompt.append("- \u5377\u540d\uff08\u539f\u521b\uff09\n");
        prompt.append("- \u5377\u5e8f\u2192\u7ae0\u8282\u8303\u56f4\u2192\u6838\u5fc3\u4e3b\u9898\u2192\u4e3b\u8981\u51b2\u7a81\u2192\u4fee\u70bc\u7b49\u7ea7\u8de8\u5ea6\n");
        prompt.append("- \u5173\u952e\u4e8b\u4ef6\uff08\u81f3\u5c115\u4e2a\uff0c\u542b\u4e8b\u4ef6\u6807\u9898+\u5377/\u7ae0+\u4f5c\u7528\uff09\n");
        prompt.append("- \u672c\u5377\u4f0f\u7b14\uff08\u81f3\u5c113\u4e2a\uff0c\u542b\u4f0f\u7b14\u5185\u5bb9+\u56de\u6536\u4f4d\u7f6e\uff09\n");
        prompt.append("- \u672c\u5377\u6536\u83b7\uff08\u4fee\u70bc\u7b49\u7ea7+\u5173\u952e\u7269\u54c1+\u5173\u7cfb\u53d8\u5316\uff09\n\n");
    }
    
    /**
     * Appends the foreshadowing and scene design prompt.
     */
    private void appendDetailedDesignPrompt(StringBuilder prompt, int totalChapters) {
        // First of three sections for batch 6; all three are fixed text.
        prompt.append("\u3010\u4f0f\u7b14\u4e0e\u56de\u5fc6\u3011\n");
        prompt.append("- \u957f\u671f\u4f0f\u7b14\uff08\u81f3\u5c115\u4e2a\uff09\uff1a\u4f0f\u7b14\u5185\u5bb9\u2192\u57cb\u8bbe\u4f4d\u7f6e\uff08\u5377/\u7ae0\uff09\u2192\u56de\u6536\u4f4d\u7f6e\uff08\u5377/\u7ae0\uff09\u2192\u4f5c\u7528\n");
        prompt.append("- \u4e2d\u671f\u4f0f\u7b14\uff08\u81f3\u5c118\u4e2a\uff09\uff1a\u4f0f\u7b14\u5185\u5bb9\u2192\u57cb\u8bbe\u4f4d\u7f6e\u2192\u56de\u6536\u4f4d\u7f6e\u2192\u4f5c\u7528\n");
        prompt.append("- \u56de\u5fc6\u6740\uff08\u81f3\u5c113\u4e2a\uff09\uff1a\u56de\u5fc6\u5185\u5bb9\u2192\u89e6\u53d1\u4f4d\u7f6e\u2192\u4f5c\u7528\u2192\u60c5\u611f\u4ef7\u503c\n\n");
        
        // Second section of batch 6.
        prompt.append("\u3010\u573a\u666f\u8bbe\u8ba1\u3011\n");
        prompt.append("- \u5173\u952e\u573a\u666f\uff08\u81f3\u5c1110\u4e2a\uff09\uff1a\u573a\u666f\u540d\u79f0\u2192\u51fa\u73b0\u4f4d\u7f6e\uff08\u5377/\u7ae0\uff09\u2192\u573a\u666f\u63cf\u8ff0\u2192\u4f5c\u7528\n");
        prompt.append("- \u6218\u6597\u573a\u666f\uff08\u81f3\u5c115\u4e2a\uff09\uff1a\u6218\u6597\u540d\u79f0\u2192\u4f4d\u7f6e\u2192\u6218\u6597\u8fc7\u7a0b\u2192\u7ed3\u679c\u2192\u4fee\u70bc\u7b49\u7ea7\u53d8\u5316\n\n");
        
        // Third and final section of batch 6, followed only by the common constraints.
        prompt.append("\u3010\u524d10\u7ae0\u8be6\u7ec6\u89c4\u5212\u3011\n");
        prompt.append("\u9010\u7ae0\u5217\u51fa\u524d10\u7ae0\u5185\u5bb9\uff1a\n");
        prompt.append("- \u7ae0\u5e8f\u2192\u7ae0\u8282\u6807\u9898\u2192\u4e3b\u8981\u5185\u5bb9\uff083-5\u53e5\uff09\u2192\u5173\u952e\u4e8b\u4ef6\u2192\u4f0f\u7b14\u57cb\u8bbe\u2192\u4fee\u70bc\u7b49\u7ea7\u53d8\u5316\n");
        prompt.append("\u6ce8\u610f\uff1a\u524d10\u7ae0\u5fc5\u987b\u5438\u5f15\u8bfb\u8005\uff0c\u5efa\u7acb\u4e3b\u89d2\u5f62\u8c61\uff0c\u57cb\u8bbe\u6838\u5fc3\u4f0f\u7b14\n\n");
    }
    
    /**
     * Appends the common constraints.
     */
    private void appendCommonConstraints(StringBuilder prompt) {
        // Appended as the closing block of every batch prompt, so changing it changes all six
        // requests.
        prompt.append("\u3010\u91cd\u8981\u7ea6\u675f\u3011\n");
        prompt.append("- \u6240\u6709\u8bbe\u5b9a\u5fc5\u987b\u539f\u521b\uff0c\u7981\u6b62\u4f7f\u7528\u4f20\u7edf\u4fee\u4ed9\u672f\u8bed\n");
        prompt.append("- \u8bbe\u5b9a\u5fc5\u987b\u7cfb\u7edf\u5316\u3001\u53ef\u6269\u5c55\uff0c\u652f\u6301\u957f\u671f\u8fde\u8f7d\n");
        prompt.append("- \u4fee\u70bc\u4f53\u7cfb\u5fc5\u987b\u4e0e\u5267\u60c5\u7d27\u5bc6\u7ed3\u5408\uff0c\u907f\u514d\u7a7a\u6d1e\u7684\u7b49\u7ea7\u5806\u780c\n");
        prompt.append("- \u89d2\u8272\u5fc5\u987b\u6709\u6df1\u5ea6\uff0c\u907f\u514d\u8138\u8c31\u5316\n");
        prompt.append("- \u51b2\u7a81\u8bbe\u8ba1\u5fc5\u987b\u591a\u6837\u5316\uff0c\u907f\u514d\u91cd\u590d\n");
        prompt.append("- \u4f0f\u7b14\u5fc5\u987b\u5408\u7406\u56de\u6536\uff0c\u907f\u514d\u70c2\u5c3e\n\n");
    }
    
    /**
     * Checks the AI quota status; reports the error and returns true when the quota status is 1 or 2.
     */
    private boolean checkQuotaStatus(BatchGenerationCallback callback, Context context) {
        // The user manager is fetched with the given Context at each check, so the status is read
        // fresh before every batch.
        UserManager userManager = UserManager.getInstance(context);
        int aiQuotaStatus = userManager.getAiQuotaStatus();
        
        // Only statuses 1 and 2 block; any other value, such as 0, lets the batch go ahead. For
        // example, if the status is 2 when batch 4 begins, onError gets the manager's message,
        // batches 1 to 3 stay in the buffer and batch 4 is never sent.
        if (aiQuotaStatus == 1 || aiQuotaStatus == 2) {
            // The message is passed on unchanged, without the batch prefix that service errors
            // carry.
            String errorMsg = userManager.getQuotaErrorMessage();
            callback.onError(errorMsg);
            // True tells the batch method to return at once, without reporting progress.
            return true;
        }
        return false;
    }
    
    /**
     * Recommended number of volumes for the given chapter count.
     */
    private int calculateRecommendedVolumes(int totalChapters) {
        // Thresholds traced: 50 gives 4, 51 gives 5, 100 gives 5 and 101 gives 6; zero and
        // negative counts take this first branch and also give 4.
        if (totalChapters <= 50) {
            return 4;
        } else if (totalChapters <= 100) {
            return 5;
        } else {
            return 6;
        }
    }
}
