/*
 * Extends JDT's Java compilation-unit editor with HQL syntax checks. On save, a background job
 * checks the working copy while the normal save goes on. After each reconcile, if real-time
 * checking is enabled and the throttle allows it, a check is also submitted to a shared executor,
 * and CodeVerify runs on every non-null AST. Helper accessors expose the compilation unit, the
 * text widget and the JDT source viewer.
 */
package dravedor.gdt.javaeditor;

import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.gdt.actions.HqlCheckAction;
import dravedor.gdt.code.CodeVerify;
import dravedor.gdt.util.Dravedor;
import dravedor.gdt.util.PreferenceStoreUtil;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jdt.internal.ui.javaeditor.JavaSourceViewer;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;

public class CompilationUnitEditor extends org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditor {

    /**
     * The job is scheduled before super.doSave and runs asynchronously, so it may see the working
     * copy before or after the save finishes. Errors are only logged and the job still reports OK,
     * so a check never blocks or fails the save.
     */
    @Override
    public void doSave(IProgressMonitor progressMonitor) {
        new Job("HQL Check") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    HqlCheckAction
                            .compilationUnitSyntaxCheck(JavaPlugin.getDefault().getWorkingCopyManager().getWorkingCopy(getEditorInput()));
                } catch (Exception e) {
                    JavaPlugin.logErrorMessage("保存前检查失败：" + e.getMessage());
                }
                return Status.OK_STATUS;
            }
        }.schedule();
        super.doSave(progressMonitor);
    }

    /**
     * Does nothing; no class above this one declares it.
     */
    protected void handleTextChanged() {
        // do nothing
    }

    /**
     * Time in ms when the last background check finished. It is set when a check ends, not when it
     * starts, and it is volatile because the executor thread writes it while the reconciler thread
     * reads it. For example, if a check finished at 10,000, a reconcile at 10,800 skips the check
     * and one at 11,001 runs it.
     */
    private volatile long lastCheckTime = 0;

	@Override
    public void reconciled(CompilationUnit ast, boolean forced, IProgressMonitor progressMonitor) {
        // JDT's own reconcile handling runs first, before the extra checks.
        super.reconciled(ast, forced, progressMonitor);

        // 是否实时检测
        if (PreferenceStoreUtil.isRealTimeCheck() && System.currentTimeMillis() > lastCheckTime + 1000) {
            // 执行语法检查
            ExecutorServiceUtils.submit(new  Runnable() {

                @Override
                public void run() {
                    try {
                        HqlCheckAction.compilationUnitSyntaxCheck(getCompilationUnit());
                    } catch (Throwable e) {
                        // 吃掉所有错误
                    }
                    finally {
                        // Set in finally, so a failing check still advances the throttle.
                        lastCheckTime = System.currentTimeMillis();
                    }
                }
            });
        }
        // CodeVerify runs on every reconcile that has an AST, regardless of the real-time setting
        // or the throttle.
        if(ast!=null){
            CodeVerify.verify(ast);
        }
    }

    public ICompilationUnit getCompilationUnit() {
        return (ICompilationUnit) EditorUtility.getEditorInputJavaElement(this, false);
    }

    /**
     * Any exception from getAdapter is turned into null, just like a control that is not a
     * StyledText.
     */
    public StyledText getActiveEditorStyledText() {
        try {
            Object obj = getAdapter(Control.class);
            if (!( obj instanceof StyledText)) {
                return null;
            }
            return (StyledText) obj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Skips ranges lying entirely within an HQL marker's charStart to charEnd. Any marker lookup
     * error leaves the text unstyled.
     */
    @SuppressWarnings("unused")
    private void setStyleRange(StyleRange styleRange) {
        try {
            IMarker[] markers = getCompilationUnit().getResource().findMarkers(Dravedor.HQL_MARKER_ID, false, IResource.DEPTH_INFINITE);
            for (IMarker marker : markers) {
                // For example, a range with start 50 and length 10 inside a marker spanning 40 to
                // 70 passes both tests (50 ≥ 40 and 60 ≤ 70), so it is skipped.
                int start = (Integer) marker.getAttribute(IMarker.CHAR_START);
                int end = (Integer) marker.getAttribute(IMarker.CHAR_END);
                if (styleRange.start >= start && styleRange.start + styleRange.length <= end) {
                    return;
                }
            }
        } catch (Exception e) {
            return;
        }

        JavaSourceViewer jsv = getJavaSourceViewer();
        if (jsv != null) {
            // Model offsets differ from widget offsets when text is folded. A null region means
            // the range is not visible, so nothing is styled. The clone keeps the caller's
            // StyleRange unchanged.
            IRegion region = jsv.modelRange2WidgetRange(new Region(styleRange.start, styleRange.length));
            if (region != null) {
                styleRange = (StyleRange) styleRange.clone();
                styleRange.start = region.getOffset();
                styleRange.length = region.getLength();
                jsv.getTextWidget().setStyleRange(styleRange);
            }
        }
    }

    /**
     * Returns null when the viewer is not JDT's JavaSourceViewer; setStyleRange then styles
     * nothing.
     */
    public JavaSourceViewer getJavaSourceViewer() {
        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer instanceof JavaSourceViewer) {
            return (JavaSourceViewer) sourceViewer;
        }
        return null;
    }
}
