package ar.com.zalmeza.tangotaxips;

/**
 * An activity that shows its fragment in the plain container layout unless it names another one.
 */
public abstract class BaseActivity extends AbstractActivity {

    /**
     * Subclasses that need another container override this again.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_empty;
    }
}
