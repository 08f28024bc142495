/*
 * Builds the stage's model, presenter, adapter and view, wires them together, then passes
 * lifecycle and configuration changes on to them. The constructor fixes the order. First the model
 * is created and loaded. Next the presenter and adapter are built on top of it, with the adapter
 * registered as a model observer. Then the view is created, given the presenter as its item click
 * listener and the adapter as its data source, and made visible. A configuration change rebuilds
 * the grid and hands it to the view, adapter and presenter in turn.
 */
package com.velnenor.home.stage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.LifeCycleBase;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.TransferView;

/**
 * The controller class for the stage.
 */
public class Stage extends LifeCycleBase {

    private StageView mStageView;
    private StageModel mStageModel;
    private StagePresenter mStagePresenter;
    private StageAdapter mStageAdapter;
    private final Scene mScene;
    private Context mApplicationContext;
    
    public Stage(Scene scene, Context applicationContext, PackageHandler packageHandler,
            ResourceHandler resourceHandler, Storage storage, FolderManager folderManager,
            BadgeManager badgeManager, ShortcutManager shortcutManager,
            StatisticsManager statisticsManager, Grid grid, TransferView homeTransferView,
            ItemCreator itemCreator, FolderOpener folderOpener) {
        mScene = scene;
        mApplicationContext = applicationContext;
        // createModel must run first: createPresenter passes mStageModel to both the presenter and
        // the adapter, so swapping the two calls would give them null.
        createModel(packageHandler, resourceHandler, storage, folderManager, badgeManager,
                shortcutManager, itemCreator);
        createPresenter(packageHandler, statisticsManager, grid, homeTransferView, itemCreator);
        mStagePresenter.setFolderOpener(folderOpener);
        // The view comes only after the presenter and adapter exist, because initializeView
        // attaches both of them to it.
        mStageView = createStageView(grid);
        initializeView();
        mStageView.setVisible(true);
    }
    
    @Override
    public void onDestroy() {
        mStageModel.onDestroy();
        mStagePresenter.onDestroy();
        // The presenter was added as the view's item click listener in initializeView, so it is
        // removed here after the model and presenter are torn down.
        mStageView.removeItemClickLister(mStagePresenter);
    }
    
    @Override
    public void onDetach() {
        if (mStageView != null) {
            mStageView.onDetach();
        }
    }
    
    /**
     * Creates StageView and sets it as the stage view for this stage.
     * @param grid The grid of the stage.
     * @return StageView
     */
    public StageView createStageView(Grid grid) {
        // This replaces any existing view without wiring it. initializeView has to follow for the
        // view to get the presenter and adapter.
        mStageView = new StageView(mScene, grid);
        return mStageView;
    }

    /**
     * Returns the StageView object created for this stage.
     * @return StageView.
     */
    public StageView getView() {
        return mStageView;
    }

    public void initializeView() {
        // The presenter needs the view and the view needs the adapter; both need mStagePresenter
        // and mStageAdapter, which createPresenter sets.
        mStageView.addItemClickListener(mStagePresenter);
        mStagePresenter.setView(mStageView);
        mStageView.setAdapter(mStageAdapter);
    }
    
    public void createModel(PackageHandler packageHandler, ResourceHandler resourceHandler,
            Storage storage, FolderManager folderManager, BadgeManager badgeManager, ShortcutManager shortcutManager, ItemCreator itemCreator) {
        Handler handler = new Handler(Looper.getMainLooper());
        mStageModel = new StageModel(handler, storage, packageHandler, resourceHandler,
                badgeManager, folderManager, itemCreator);
        // The model is loaded before createPresenter registers the adapter as its observer.
        mStageModel.load();
    }
    
    public StagePresenter createPresenter(PackageHandler packageHandler,
            StatisticsManager statisticsManager, Grid grid, TransferHandler transferHandler, ItemCreator itemCreator) {
        mStagePresenter = new StagePresenter(mApplicationContext, mScene, mStageModel,
                statisticsManager, grid, transferHandler, itemCreator);
        mStageAdapter = new StageAdapter(mStageModel, mScene, mStagePresenter, grid);
        // The adapter is linked both ways: the presenter holds it, and it observes the model so
        // that model changes turn into page view notifications.
        mStagePresenter.setAdapter(mStageAdapter);
        mStageModel.addModelObserver(mStageAdapter);
        return mStagePresenter;
    }
    
    public StagePresenter getPresenter() {
        return mStagePresenter;
    }
    
    public void updateConfiguration() {
        ResourceManager resourceManager = HomeApplication.getResourceManager(mScene.getContext());
        // The grid is rebuilt from the current resources instead of reusing the constructor's
        // grid, so changed resources can give new column and row counts. The view, adapter and
        // presenter all receive this same grid instance.
        Grid grid = StagePresenter.createStageGrid(resourceManager);
        mStageView.updateConfiguration(grid);
        mStageAdapter.updateConfiguration(grid);
        mStagePresenter.updateConfiguration(grid);
    }
    
    public void addStagePresenterListener(StagePresenter.StagePresenterListener listener) {
        mStagePresenter.addStagePresenterListener(listener);
    }
}
